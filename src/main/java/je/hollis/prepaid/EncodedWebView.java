package je.hollis.prepaid;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// The hosted payment page's WebView: inside the popup dialog its fields take the keyboard.
public class EncodedWebView extends WebView {
    public EncodedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
