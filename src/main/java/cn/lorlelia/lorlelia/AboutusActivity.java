/*
 * Shows the About screen with a custom title bar and the app version from Utils.getVersion. Each
 * of its three buttons opens AboutusWebviewActivity with three extras: a page path in "url", an
 * optional fragment in "anchor", and a title string in "title". The back control finishes the
 * activity.
 */
package cn.lorlelia.lorlelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.lorlelia.lorlelia.utils.Utils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class AboutusActivity extends BaseActivity {
    @ViewInject(R.id.backText)
    private TextView backText;
    @ViewInject(R.id.titleText)
    private TextView titleText;
    @ViewInject(R.id.appVersion)
    private TextView appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView. It also requires
        // setFeatureInt after it, so this order is what gives the window the shared title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.aboutus);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

        // 初始化view
        ViewUtils.inject(this);
        // ViewUtils.inject fills the @ViewInject fields, so they are null until it runs. It must
        // follow setFeatureInt because titleText and backText live in the title layout, not the
        // content layout.
        titleText.setText(R.string.aboutus_label);
        backText.setVisibility(View.VISIBLE);

        appVersion.setText(Utils.getVersion(this));
    }

    @OnClick(R.id.previousPage)
    public void previousPage(View view) {
        this.finish();
    }

    @OnClick(R.id.showIntroduction)
    public void showIntroduction(View view) {
        // AboutusWebviewActivity appends "url" to its base address and "anchor" after a '#'.
        // "title" goes into its title bar.
        Intent intent = new Intent();
        intent.putExtra("url", "aboutusContent.do");
        intent.putExtra("anchor", "jk-intro");
        intent.putExtra("title",
                getResources().getString(R.string.company_intro));
        intent.setClass(this, AboutusWebviewActivity.class);
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.showProtocol)
    public void showProtocol(View view) {
        // No "anchor" is set here, so the agreement page loads with no fragment.
        Intent intent = new Intent();
        intent.putExtra("url", "patientAgreement.do");
        intent.putExtra("title", getResources().getString(R.string.protocol));
        intent.setClass(this, AboutusWebviewActivity.class);
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.showContact)
    public void showContact(View view) {
        Intent intent = new Intent();
        // This is the same page path as showIntroduction. Only the anchor differs, so the web view
        // scrolls to another section of one page.
        intent.putExtra("url", "aboutusContent.do");
        intent.putExtra("anchor", "jk-swlx");
        intent.putExtra("title",
                getResources().getString(R.string.contact_us));
        intent.setClass(this, AboutusWebviewActivity.class);
        startActivityForResult(intent, 0);
    }
}
