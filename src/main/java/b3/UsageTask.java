/*
 * Runs a request whose body is parsed as a JSON array rather than an object. After completion, the
 * listener reads it back through getResultArray.
 */
package b3;

import org.json.JSONArray;

// a JsonRequestTask whose answer is a JSON array
public class UsageTask extends JsonRequestTask {
    private JSONArray resultArray;

    public UsageTask(ResponseListener listener, String path) {
        super(listener, path);
    }

    public JSONArray getResultArray() {
        return resultArray;
    }

    @Override
    void parse(String body) throws Exception {
        resultArray = new JSONArray(body);
    }
}
