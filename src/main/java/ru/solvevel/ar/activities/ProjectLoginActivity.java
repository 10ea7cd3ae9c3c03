/*
 * Asks the user to identify themselves before accessing a project, using a form built from the
 * account's field definitions plus fixed name and email inputs. Submitting sends the field values
 * and the device id to ProjectLoginViewModel. A login result of true switches to a waiting panel,
 * where the user asks the view model to verify the device, and a verification result of true
 * completes access. On completion the activity adds the key "<api_url>_<account_id>" to the static
 * LOGGED_IN list and finishes. Errors are joined into one toast, and every result path dismisses
 * the shared loading dialog.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.GsonBuilder;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solvevel.ar.R;
import ru.solvevel.ar.models.AccountManager;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;
import ru.solvevel.ar.viewmodels.ProjectLoginViewModel;

public class ProjectLoginActivity extends BaseActivity {

    /**
     * Process-wide list of keys that have completed login, each built as api_url + "_" +
     * account_id; entries are only added, and a repeat login adds a duplicate.
     */
    public static List<String> LOGGED_IN = new ArrayList<>();
    public static boolean IS_ACTIVE = false;

    private ProjectLoginViewModel viewModel;

    private Targets target;
    private RelativeLayout rl_fields, rl_waiting;
    private MaterialDialog dialogLoading;

    /**
     * isConfirm true means the server wants a second step, so the form is hidden and the waiting
     * panel shown; false means access is granted at once.
     */
    Observer<Boolean> loginObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isConfirm) {
            dialogLoading.dismiss();

            if (isConfirm) {
                rl_fields.setVisibility(View.GONE);
                rl_waiting.setVisibility(View.VISIBLE);
            }
            else {
                LOGGED_IN.add(target.getApi_url() + "_" + target.getAccount_id());
                finish();
            }
        }
    };

    /**
     * Only a true result is handled; false leaves the waiting panel in place and the dialog
     * unchanged, so the user can press the waiting button again.
     */
    Observer<Boolean> verificationObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isConfirm) {
            if (isConfirm) {
                dialogLoading.dismiss();

                LOGGED_IN.add(target.getApi_url() + "_" + target.getAccount_id());
                finish();
            }
        }
    };

    Observer<String[]> errorsObserver = new Observer<String[]>() {
        @Override
        public void onChanged(final String[] errors) {
            dialogLoading.dismiss();

            // All error strings are shown in one toast, joined with commas: {"name required", "bad
            // email"} becomes "name required, bad email".
            Toasty.error(ProjectLoginActivity.this, TextUtils.join(", ", errors)).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_login);

        viewModel = new ViewModelProvider(this).get(ProjectLoginViewModel.class);
        viewModel.login.observe(this, loginObserver);
        viewModel.verification.observe(this, verificationObserver);
        viewModel.errors.observe(this, errorsObserver);

        target = new GsonBuilder().create().fromJson(getIntent().getStringExtra("target"), Targets.class);

        rl_fields = findViewById(R.id.rl_fields);
        rl_waiting = findViewById(R.id.rl_waiting);

        // Both gradient stops use the same account colour, which gives a solid fill with 30 dp
        // rounded corners; this one drawable is set on both buttons.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor(target.getAccount().getColor()), Color.parseColor(target.getAccount().getColor()) });
        gradientDrawable.setCornerRadius(Utils.pxFromDp(this, 30));

        Button button_waiting = findViewById(R.id.button_waiting);
        button_waiting.setBackground(gradientDrawable);
        // Sends the device id for verification, which verificationObserver then handles; this
        // button does not show the loading dialog.
        button_waiting.setOnClickListener(v -> {
            AccountManager accountManager = new AccountManager(this);
            viewModel.requestProjectLoginVerify(target, accountManager.device_id);
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");
        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.title);
        textView.setText("Для доступа к проекту " + "\"" + target.getProject_title() + "\"\n" + "пожалуйста представьтесь.");

        textView = findViewById(R.id.subtitle);
        // The anchor tag becomes a clickable span through setTextViewHTML, which opens the link in
        // an external viewer.
        setTextViewHTML(textView,"При регистрации соглашаюсь с <a href=\"https://app-vendor.example/apps/policy.pdf\">политикой<br>передачи персональных данных</a>");

        LinearLayout content = findViewById(R.id.content);
        // Any children defined in the layout are removed, so the container holds only the
        // generated field inputs.
        content.removeAllViews();
        for (int i=0; i<target.getAccount().getFields().size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Utils.pxFromDp(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) Utils.pxFromDp(this, 10);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            EditText editText = new EditText(this);
            editText.setLayoutParams(params);
            editText.setHint(target.getAccount().getFields().get(i).getName());
            editText.setSingleLine(true);
            // The field id is stored as the view's tag, and the submit handler uses it to build
            // the request key.
            editText.setTag(target.getAccount().getFields().get(i).getId());
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            content.addView(editText);
        }

        dialogLoading = new MaterialDialog.Builder(this)
                .content("Загрузка")
                .progress(true,0)
                .cancelable(false)
                .theme(Theme.LIGHT)
                .build();

        EditText name = findViewById(R.id.name);
        EditText email = findViewById(R.id.email);

        Button button = findViewById(R.id.button);
        button.setBackground(gradientDrawable);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLoading.show();

                Map<String, String> map = new HashMap<>();
                // Children without a tag are skipped, and each tagged child is cast to EditText
                // with its tag cast to Integer; a field with id 7 is sent as "field_7".
                for (int i = 0; i < content.getChildCount(); i++)
                    if (content.getChildAt(i).getTag() != null)
                        map.put("field_" + ((Integer) content.getChildAt(i).getTag()), ((EditText) content.getChildAt(i)).getText().toString());
                map.put("name", name.getText().toString());
                map.put("email", email.getText().toString());

                AccountManager accountManager = new AccountManager(ProjectLoginActivity.this);
                viewModel.requestProjectLogin(target, accountManager.device_id, map);
            }
        });
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags; the
     * click opens the span's URL with ACTION_VIEW, and any exception, such as no app to handle the
     * link, is only printed.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    /**
     * Html.fromHtml turns each anchor into a URLSpan, every one of which is swapped for a
     * clickable span; LinkMovementMethod is needed for the TextView to pass taps to those spans.
     */
    private void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls)
            makeLinkClickable(strBuilder, span);
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        IS_ACTIVE = false;
        // Dismissing here stops the dialog window from outliving the activity; the null check
        // covers an onCreate that ended before the dialog was built.
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toolbar's up arrow closes this screen without adding anything to LOGGED_IN.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
