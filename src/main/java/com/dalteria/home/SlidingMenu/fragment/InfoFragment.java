package com.dalteria.home.SlidingMenu.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.WebViewActivity;
import com.dalteria.core.activity.walkthrough.WalkthroughActivity;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.dalteria.core.utils.listItem.CustomListItemAdapter;
import com.dalteria.core.utils.listItem.ListItem;

import java.util.ArrayList;
import java.util.Calendar;

public class InfoFragment extends TrackedFragment {

    private ListView listView;
    private CustomListItemAdapter adapter;
    /**
     * Read in onActivityCreated; used only for the username line in feedback mail from non-guest
     * users.
     */
    private UserProfile userProfile;

    private ImageView dalteriaImg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(),"Info View");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.info_title), false,
                false, null, false);
        return inflater.inflate(R.layout.info_fragment, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userProfile = SharedPreferenceUtil.GetCurrentUserProfile();

        // Kept for the store URIs that the click listener builds later.
        String packageName = getActivity().getPackageName();
        PackageInfo pInfo = null;
        PackageManager packageManager = getActivity().getPackageManager();

        // Package info supplies the version name shown in row 0; flag 0 requests no extra details.
        try {
            pInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dalteriaImg = getActivity().findViewById(R.id.dalteriaImg);
        // The logo opens the website resource URL with whatever app handles ACTION_VIEW.
        dalteriaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getActivity().getResources().getString(R.string.web_site);
                Intent go_to_web = new Intent(Intent.ACTION_VIEW);
                go_to_web.setData(Uri.parse(url));
                startActivity(go_to_web);
            }
        });

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        TextView copyHead = getActivity().findViewById(R.id.copy_Head);
        String textHeader = getActivity().getString(R.string.copyright_message_1) + " " + currentYear + " " + getActivity().getString(R.string.copyright_message_2);
        copyHead.setText(textHeader);

        listView = getActivity().findViewById(R.id.list);
        adapter = new CustomListItemAdapter(getActivity(), R.layout.custom_item_list, new ArrayList<>());

        // The array order is the contract with the switch below: index i here is the row position
        // i handled there.
        ListItem[] listArray = new ListItem[8];
        // Row 0 carries a text value instead of an icon and has no case in the switch, so tapping
        // it does nothing.
        listArray[0] = new ListItem(getString(R.string.version), pInfo.versionName);
        listArray[1] = new ListItem(getString(R.string.rate), R.mipmap.next_big_on_white_icon);
        listArray[2] = new ListItem(getString(R.string.send_feedback), R.mipmap.next_big_on_white_icon);
        listArray[3] = new ListItem(getString(R.string.share), R.mipmap.next_big_on_white_icon);
        listArray[4] = new ListItem(getString(R.string.support), R.mipmap.next_big_on_white_icon);
        listArray[5] = new ListItem(getString(R.string.terms), R.mipmap.next_big_on_white_icon);
        listArray[6] = new ListItem(getString(R.string.privacy_policy), R.mipmap.next_big_on_white_icon);
        listArray[7] = new ListItem(getString(R.string.walkthrough), R.mipmap.next_big_on_white_icon);

        adapter.addAll(listArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i){
                    case 1 :    //Rate
                        // The market scheme opens a store app; if no app handles it, the catch
                        // retries with the store web page.
                        Uri uri = Uri.parse("market://details?id=" + packageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        break;
                    case 2: //Send Feedback
                        // The body starts with blank lines so the user types above the device
                        // details appended after them.
                        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO);
                        feedbackIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_feedback_subject));
                        // Guests have no username, so their body leaves that line out; both
                        // versions include the Android release, brand and model.
                        if (!SharedPreferenceUtil.isGuestUser()) {
                            feedbackIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + getString(R.string.send_feedback_username) + " " + userProfile.getUsername() + "\n"
                                    + getString(R.string.send_feedback_version) + " " + Build.VERSION.RELEASE + "\n"
                                    + getString(R.string.send_feedback_device_type) + " " + Build.BRAND + "\n"
                                    + getString(R.string.send_feedback_device_model) + " " + Build.MODEL);
                        } else {
                            feedbackIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + getString(R.string.send_feedback_version) + " " + Build.VERSION.RELEASE + "\n"
                                    + getString(R.string.send_feedback_device_type) + " " + Build.BRAND + "\n"
                                    + getString(R.string.send_feedback_device_model) + " " + Build.MODEL );
                        }
                        // Without an email app, this and Share show a toast in place of the mail screen.
                        try {
                            startActivity(feedbackIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), "E-mail " + getString(R.string.share_error_message), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3 : //Share
                        // Share also uses an email composer, with the app name as subject, the
                        // website in the body and no recipient set.
                        Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_to_friends) + "\n" + getString(R.string.web_site));
                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), "E-mail " + getString(R.string.share_error_message), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:  //Support
                        // Support, terms and privacy all open WebViewActivity and differ only in
                        // their title and URL extras.
                        Intent support = new Intent(getActivity() , WebViewActivity.class);
                        support.putExtra("WEBVIEW_TITLE" , getString(R.string.support));
                        support.putExtra("WEBVIEW_URL" , getString(R.string.support_url));
                        startActivity(support);
                        break;
                    case 5:     //Terms
                        Intent terms = new Intent(getActivity() , WebViewActivity.class);
                        terms.putExtra("WEBVIEW_TITLE" , getString(R.string.terms));
                        terms.putExtra("WEBVIEW_URL" , getString(R.string.terms_url));
                        startActivity(terms);
                        break;
                    case 6: //Privacy
                        Intent privacy = new Intent(getActivity() , WebViewActivity.class);
                        privacy.putExtra("WEBVIEW_TITLE" , getString(R.string.privacy_policy));
                        privacy.putExtra("WEBVIEW_URL" , getString(R.string.privacy_policy_url));
                        startActivity(privacy);
                        break;
                    case 7: //Walkthrough
                        Intent walkthrough = new Intent(getActivity() , WalkthroughActivity.class);
                        // This extra tells the walkthrough that it was opened from this screen.
                        walkthrough.putExtra("FROM_INFO" , true);
                        startActivity(walkthrough);
                        break;
                }
            }
        });

    }

    /**
     * Only calls the base class; this fragment adds no state of its own to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
