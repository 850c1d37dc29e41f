/*
 * Base screen for the app. It sets the shared layout, which has a progress view and a content
 * frame that subclasses inflate their own layout into. It also opens the preferences file and the
 * analytics object, and routes the options menu to the app's screens. Its static basket and
 * fresh-login flag are shared by all screens in the process.
 */
package je.hollis.prepaid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import b3.Basket;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {
    /**
     * Being static, the basket survives moving between screens but is lost when the process ends.
     */
    public static Basket basket = new Basket();
    public static boolean freshLogin = true;

    /**
     * These are set in onCreate, so subclasses must call super.onCreate before touching them, as
     * BalanceActivity does before inflating into contentFrame.
     */
    View progressView;
    FrameLayout contentFrame;
    SharedPreferences preferences;
    /**
     * One editor is kept for reuse; edits through it take effect only once they are committed or
     * applied.
     */
    SharedPreferences.Editor editor;
    FirebaseAnalytics analytics;
    int currentMode;

    // the parameters of the screen_view event
    public static Bundle screenParams(String screen) {
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        return params;
    }

    /**
     * Finishing after the start takes this screen off the back stack, so back does not return to
     * it.
     */
    public void goHome() {
        startActivity(new Intent(this, BalanceActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressView = findViewById(R.id.progressView);
        contentFrame = findViewById(R.id.contentFrame);
        preferences = getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE);
        editor = preferences.edit();
        analytics = ((PrepaidApplication) getApplication()).getAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        // Each menu id picks a target class. Unknown ids go to the superclass and return its
        // result. The chosen screen opens on top, without finishing this one.
        switch (item.getItemId()) {
            case R.id.menu_balance: screen = BalanceActivity.class; break;
            case R.id.menu_topup: screen = TopupActivity.class; break;
            case R.id.menu_goodies: screen = TopupGoodieActivity.class; break;
            case R.id.menu_pay_card: screen = PaymentActivity.class; break;
            case R.id.menu_pay_online: screen = PaymentEncodedActivity.class; break;
            case R.id.menu_usage: screen = UnbilledActivity.class; break;
            case R.id.menu_history: screen = RechargeHistoryActivity.class; break;
            case R.id.menu_invite: screen = ListFriendsActivity.class; break;
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
