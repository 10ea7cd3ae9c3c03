/*
 * Shows a target's contact card: an optional image, name, position and organization, plus tappable
 * email and phone rows. The target arrives as Gson-parsed JSON in the "target" intent extra. The
 * card fields come from a second JSON object held in its content_text. Rows without a value are
 * hidden, a tap on email opens a mail chooser and a tap on phone opens the dialer. The account
 * color tints the back arrow and both row icons.
 */
package ru.solvevel.ar.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONObject;

import ru.solvevel.ar.R;
import ru.solvevel.ar.models.Targets;
import ru.solvevel.ar.utils.Utils;

public class ContactActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        Gson gson = new GsonBuilder().create();
        Targets target = gson.fromJson(getIntent().getStringExtra("target"), Targets.class);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("");

        toolbar.getNavigationIcon().setColorFilter(Color.parseColor(target.getAccount().getColor()), PorterDuff.Mode.SRC_IN);

        SimpleDraweeView imageView = findViewById(R.id.imageView);

        // An is_image_exist of 0 hides the image. Any other value shows it, taken from the local
        // contact.png when Utils.isLocalFileExist accepts it, or else from the matching path under
        // the API base.
        if (0 == target.getIs_image_exist().intValue())
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);

            File fileImage = new File(getApplicationInfo().dataDir + "/" + target.getCode() + "/contact.png");
            imageView.setImageURI(Utils.isLocalFileExist(this, target, fileImage) ? Uri.fromFile(fileImage) : Uri.parse(target.getApi_url() + "files/userdate/" + target.getAccount_id() + "/" + target.getProject_id() + "/" + target.getId() + "/contact.png"));
        }

        // Any JSON error, such as a missing name, skips the rest of this block and leaves the
        // later rows as the layout defines them. The icon tinting after the catch still runs.
        try
        {
            // Declared final so that the click listeners can read it later.
            final JSONObject contact = new JSONObject(target.getContent_text());

            // A missing or null key becomes an empty string. With neither key set, the text is
            // just a line break.
            String position = contact.isNull("position") ? "" : contact.getString("position");
            String organization = contact.isNull("organization") ? "" : contact.getString("organization");

            TextView textViewOrganization = findViewById(R.id.textView_organization);
            textViewOrganization.setText(position + "\n" + organization);

            TextView textViewName = findViewById(R.id.textView_name);
            textViewName.setText(contact.getString("name"));

            RelativeLayout relativeLayoutEmail = findViewById(R.id.rl_email);

            // The row is shown only for an address that is present and not empty. An empty string
            // or null hides it.
            if (!contact.isNull("email") && contact.getString("email").length() != 0)
            {
                relativeLayoutEmail.setVisibility(View.VISIBLE);

                relativeLayoutEmail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // ACTION_SENDTO with a mailto URI offers only apps that handle mailto,
                            // and the subject and body start empty.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.getString("email"), null));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            startActivity(Intent.createChooser(emailIntent, "Отправить email"));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                TextView textViewEmail = findViewById(R.id.textView_email);
                textViewEmail.setText(contact.getString("email"));
            }
            else
            {
                relativeLayoutEmail.setVisibility(View.GONE);
            }

            RelativeLayout relativeLayoutPhone = findViewById(R.id.rl_phone);

            // Same rule as email: the phone row appears only for a non-null, non-empty value.
            if (!contact.isNull("phone") && contact.getString("phone").length() != 0)
            {
                relativeLayoutPhone.setVisibility(View.VISIBLE);

                relativeLayoutPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Declared outside the try so the fallback message can show whatever
                        // number was read before the failure.
                        String phone = "";

                        try
                        {
                            phone = contact.getString("phone");

                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                            startActivity(dial);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();

                            // If reading the number or starting the dialer throws, the number is
                            // shown in a modal instead. If the read itself failed, the message
                            // ends right after the label.
                            Utils.showModal(ContactActivity.this, "Телефон: " + phone);
                        }
                    }
                });

                TextView textViewPhone = findViewById(R.id.textView_phone);
                textViewPhone.setText(contact.getString("phone"));
            }
            else
            {
                relativeLayoutPhone.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ((ImageView)findViewById(R.id.iv_phone)).setColorFilter(Color.parseColor(target.getAccount().getColor()));
        ((ImageView)findViewById(R.id.iv_email)).setColorFilter(Color.parseColor(target.getAccount().getColor()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow closes the screen, and the event still goes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
