package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.binding.AboutBinding;
import app.branding.SoftBrand;
import app.util.ImageLoader;

import locale.LocaleContextWrapper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.LimitConstants;
import com.snetconnect.mobile6.R;

import java.util.Calendar;
import java.util.Objects;

/**
 * AboutActivity is here to show general information about application
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * View references for the About layout; set in onCreate before any view is touched.
     */
    private AboutBinding binding;

    /**
     * Null until loadInfo runs and possibly still null afterwards, so every reader checks it
     * first.
     */
    private SoftBrand appInfo = null;

    private void populateViews() {

        if (null != appInfo && appInfo.getEnabled() && LimitConstants.SMALL_LIMIT.intValue() == 1) {

            binding.copyrightText.setVisibility(View.GONE);
            binding.copyrightExtraText.setVisibility(View.GONE);

            // Company text needs both name and page: a name with an empty page hides the whole
            // view rather than showing half of it.
            if (!TextUtils.isEmpty(appInfo.getCompanyName()) && !TextUtils.isEmpty(appInfo.getCompanyPage())) {
                String companyInfo = appInfo.getCompanyName() + "\n" + appInfo.getCompanyPage();
                binding.companyInfoText.setText(companyInfo);
            } else {
                binding.companyInfoText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(appInfo.getHelpPage())) {
                binding.supportText.setText(getString(R.string.support_, appInfo.getHelpPage()));
            } else {
                binding.supportText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(appInfo.getChangeLogLink())) {
                // The formatted string is parsed as HTML so markup in the resource renders in the
                // view.
                binding.changelogText.setText(Html.fromHtml(getString(R.string.changelog_, appInfo.getChangeLogLink())));
                binding.changelogText.setOnClickListener(v -> openChangelog(v));
            } else {
                binding.changelogText.setVisibility(View.GONE);
            }

            loadImage(binding.headerLogo, appInfo.getLogo());
            // Both logos use the same brand URL, so an empty URL hides both through loadImage.
            loadImage(binding.companyLogo, appInfo.getLogo());
            binding.companyNameText.setText(appInfo.getCompanyName());

            String server = App.getInstance().profile.getServerAddress();

            // The server notice stays visible only when the profile's server address equals one of
            // these two fixed addresses; any other value, including null, hides it, and
            // Objects.equals keeps a null address from throwing.
            if (!Objects.equals(server, "203.0.113.10") && !Objects.equals(server, "203.0.113.20")) {

                binding.serverNoticeTitle.setVisibility(View.GONE);
                binding.serverNoticeText.setVisibility(View.GONE);

            }

        } else {

            // Outside branded mode there is no changelog link to open, so the line is hidden.
            binding.changelogText.setVisibility(View.GONE);

        }
    }

    /**
     * Create intent for about activity, adds specific flags for operation
     *
     * @param context Caller context
     * @return intent
     */
    public static Intent createIntent(final Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    private void loadInfo() {
        SharedPreferences prefs = App.getInstance().prefs;
        appInfo = SoftBrand.Companion.load(prefs);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before the activity is created, makes every resource
        // lookup in this screen go through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = AboutBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        // Must precede setupToolbar and populateViews, which both read appInfo.
        loadInfo();

        setupToolbar();

        binding.versionText.setText(getString(R.string.version_, "6.7.0+build.290"));

        // With no profile the account text keeps whatever the layout defines.
        if (App.getInstance().profile != null) {
            binding.accountText.setText(App.getInstance().profile.getName());
        }

        // The year is read from the device clock each time the screen opens and formatted into the
        // about_copy_ string.
        binding.copyrightText.setText(getString(R.string.about_copy_, Calendar.getInstance().get(Calendar.YEAR)));

        populateViews();

    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);

        // Same branded-mode condition as populateViews; keep the two in step so title and body
        // agree.
        if (null != appInfo && appInfo.getEnabled() && LimitConstants.SMALL_LIMIT.intValue() == 1) {
            toolbar.setTitle(appInfo.getCompanyName());
        }

        setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries; the up arrow still
        // reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow just closes this screen.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openChangelog(View v) {

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // Only reachable when the link is non-empty, since the click listener is set only in that
        // case.
        i.setData(Uri.parse(appInfo.getChangeLogLink()));
        startActivity(i);

    }

    private void loadImage(ImageView img, String url) {

        // An empty or null URL hides the image instead of loading it.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.with(this)
                    .load(url)
                    .centerInside()
                    .into(img);
        } else {
            img.setVisibility(View.GONE);
        }
    }
}
