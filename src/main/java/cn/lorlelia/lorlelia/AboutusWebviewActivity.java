/*
 * Shows a web page in a WebView, building the address from Intent extras. A fixed base address is
 * followed by the "url" extra, then by '#' and the "anchor" extra when that extra exists. The
 * "title" extra fills the custom title bar, and links tapped inside the page keep loading in this
 * same WebView.
 */
package cn.lorlelia.lorlelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutusWebviewActivity extends BaseActivity {
    @ViewInject(R.id.backText)
    private TextView backText;
    @ViewInject(R.id.titleText)
    private TextView titleText;
    @ViewInject(R.id.aboutusWebView)
    private WebView aboutusWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.aboutus_webview);
        // The custom title feature must be requested before setContentView and set after it, as in
        // the other title-bar screens.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        // 初始化view
        ViewUtils.inject(this);

        Intent intent = getIntent();
        // The String extras put with putExtra are read back through getSerializableExtra and cast.
        // String is Serializable, so the cast holds.
        String url = (String) intent.getSerializableExtra("url");
        // Example: url "aboutusContent.do" with anchor "jk-intro" becomes the base address +
        // "aboutusContent.do#jk-intro". Without an anchor only the path is appended.
        url = "https://www.health-app.example/" + url;
        if (intent.hasExtra("anchor")) {
            url = url + "#" + (String) intent.getSerializableExtra("anchor");
        }
        titleText.setText((CharSequence) intent.getSerializableExtra("title"));
        backText.setVisibility(View.VISIBLE);

        // Returning true after loadUrl keeps followed links inside this WebView. The page
        // navigation is not handed to another app.
        aboutusWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        aboutusWebView.loadUrl(url);
    }

    @OnClick(R.id.previousPage)
    public void previousPage(View view) {
        this.finish();
    }
}
