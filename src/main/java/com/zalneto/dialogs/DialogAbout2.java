/*
 * Shows an about dialog as four child fragments stacked in one FrameLayout, switching between them
 * by hiding and showing rather than replacing. getInstance hands the library list, ad networks and
 * privacy link to the dialog, which passes them on to the tabs it creates in onCreateView. Each
 * tab reports navigation through its own listener interface, and the dialog answers by calling
 * showTab. Tab 0 is the version and links page, 1 the library list, 2 a single license text and 3
 * the privacy text. The license tab is created only when a license is requested and is removed
 * whenever another tab is shown, while the other three are never removed.
 */
package com.zalneto.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DialogAbout2 extends DialogFragment {
    private FragmentManager fragmentManager;
    private FrameLayout rootLayout;
    /**
     * Index last passed to showTab; because the instance is retained, onCreateView reads it to
     * restore the same tab after the view is rebuilt, starting at 0.
     */
    private int visible_tab = 0;
    private ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks;

    private static final String tab1_tag = "fragment_about_tab1_tag";
    private static final String tab2_tag = "fragment_about_tab2_tag";
    private static final String tab3_tag = "fragment_about_tab3_tag";
    private static final String tab4_tag = "fragment_about_tab4_tag";
    /**
     * Id given to the FrameLayout so child fragment transactions can name it as their container;
     * every tab is added under this id, so they overlap and only hide and show decide which one is
     * seen.
     */
    private static final int rootLayoutID = 4097;
    private AboutTab1 tab1;
    private AboutTab2 tab2;
    private AboutTab3 tab3;
    private AboutTab4 tab4;
    private String privacyLink;
    private ArrayList<LibraryHolder> libraries;
    /**
     * Arguments are held in plain fields rather than a Bundle; the retained instance keeps them
     * when the view is rebuilt.
     */
    public static DialogAbout2 getInstance(ArrayList<LibraryHolder> libraries, ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks, String privacyLink){
        DialogAbout2 dialog = new DialogAbout2();
        dialog.adNetworks = adNetworks;
        dialog.privacyLink = privacyLink;
        dialog.libraries = libraries;
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeping the instance alive means the fields, including visible_tab and the tab
        // references, persist when the activity is recreated.
        setRetainInstance(true);

        Dialog dialog = getDialog();
        // Drops the dialog title bar so the tab content fills the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Activity activity = getActivity();
        rootLayout = new FrameLayout(activity);
        rootLayout.setId(rootLayoutID);
        // The child manager ties the tab fragments to this dialog, so they are restored together
        // with it.
        fragmentManager = getChildFragmentManager();

        // Looking up each tab by tag first reuses a fragment the child manager already holds after
        // a rebuild; adding a second copy would stack duplicate tabs in the container.
        tab1 = (AboutTab1) fragmentManager.findFragmentByTag(tab1_tag);
        if (tab1 == null){
            tab1 = AboutTab1.getInstance(libraries, adNetworks);
            fragmentManager.beginTransaction().add(rootLayoutID, tab1, tab1_tag).commit();
        }

        tab2 = (AboutTab2) fragmentManager.findFragmentByTag(tab2_tag);
        if (tab2 == null){
            tab2 = AboutTab2.getInstance(libraries);
            fragmentManager.beginTransaction().add(rootLayoutID, tab2, tab2_tag).commit();
        }

        // The license tab is not created here; it exists only after a license was requested, so
        // after a rebuild it may be found by tag or stay null.
        tab3 = (AboutTab3) fragmentManager.findFragmentByTag(tab3_tag);

        tab4 = (AboutTab4) fragmentManager.findFragmentByTag(tab4_tag);
        if (tab4 == null){
            tab4 = AboutTab4.getInstance(adNetworks, privacyLink);
            fragmentManager.beginTransaction().add(rootLayoutID, tab4, tab4_tag).commit();
        }

        // Listeners are attached on every view creation, whether the tab was just created or found
        // by tag, and before showTab runs.
        tab1.setOnLibrariesListener(new AboutTab1.onLibrariesOpen() {
            @Override
            public void onOpenLibs() {
                showTab(1);
            }

            @Override
            public void onOpenPrivacy() {
                showTab(3);
            }
        });

        tab2.setOnBackListener(new AboutTab2.OnBackListener() {
            @Override
            public void onBack() {
                showTab(0);
            }

            @Override
            public void onDisplayLicense(int resId) {
                // Each license request builds a fresh AboutTab3 under the same tag; the one shown
                // before was removed by the showTab call that left tab 2.
                tab3 = AboutTab3.getInstance(resId);
                fragmentManager.beginTransaction().add(rootLayoutID, tab3, tab3_tag).commit();
                // The listener is set before showTab so both the Back button and the
                // empty-resource case in AboutTab3.onCreateView can reach the dialog once the
                // transaction runs.
                setTab3Listener(tab3);
                showTab(2);
            }
        });

        // Restores the back listener on a license tab found by tag after a rebuild.
        if (tab3 != null){
            setTab3Listener(tab3);
        }

        tab4.setOnBackListener(new AboutTab4.OnBackListener() {
            @Override
            public void onBack() {
                showTab(0);
            }
        });

        // Shows the tab recorded before a rebuild, or tab 0 on first creation.
        showTab(visible_tab);
        return rootLayout;
    }

    /**
     * The parameter shadows the field; a null tab is ignored.
     */
    private void setTab3Listener(AboutTab3 tab3) {
        if (tab3 != null){
            tab3.setOnBackListener(new AboutTab3.OnBackListener() {
                @Override
                public void onBack() {
                    showTab(1);
                }
            });
        }
    }

    /**
     * Records the requested tab and commits one transaction that shows it and hides the rest. Tabs
     * 0, 1 and 3 also remove the license tab, so it is dropped whenever the user leaves it. Cases
     * 1 and 2 fall back when their content is missing: asking for tab 2 with no license tab or a
     * resID of -1 calls showTab(1), and if tab 2 then has a null library list that calls
     * showTab(0), leaving visible_tab at 0.
     */
    private void showTab(int tab_number) {
        visible_tab = tab_number;
        FragmentTransaction fragmentTransaction;
        switch (tab_number){
            case 0:
                fragmentTransaction = fragmentManager.beginTransaction();
                if (tab3 != null)
                    fragmentTransaction.remove(tab3);
                fragmentTransaction.hide(tab2);
                fragmentTransaction.hide(tab4);
                fragmentTransaction.show(tab1);
                fragmentTransaction.commit();
                break;

            case 1:
                // A null list means there is nothing to show, so the about page is shown instead;
                // an empty list still shows tab 2.
                if (tab2.getLibraries() != null) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    if (tab3 != null)
                        fragmentTransaction.remove(tab3);
                    fragmentTransaction.hide(tab1);
                    fragmentTransaction.hide(tab4);
                    fragmentTransaction.show(tab2);
                    fragmentTransaction.commit();

                }
                else
                    showTab(0);
                break;

            case 2:
                // This case never removes tab3; it only shows it while the other three are hidden.
                if (tab3 != null && tab3.getResID() != AboutTab3.resIdDefault) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.hide(tab1);
                    fragmentTransaction.hide(tab4);
                    fragmentTransaction.hide(tab2);
                    fragmentTransaction.show(tab3);
                    fragmentTransaction.commit();
                }
                else
                    showTab(1);
                break;

            case 3:
                fragmentTransaction = fragmentManager.beginTransaction();
                if (tab3 != null)
                    fragmentTransaction.remove(tab3);
                fragmentTransaction.hide(tab1);
                fragmentTransaction.hide(tab2);
                fragmentTransaction.show(tab4);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * Version and links page; its clickable texts report through onLibrariesOpen to the dialog.
     */
    public static class AboutTab1 extends Fragment{

        private onLibrariesOpen listener;

        public void setOnLibrariesListener(onLibrariesOpen listener) {
            this.listener = listener;
        }

        /**
         * The lists are kept as references; this page only checks whether they are null or empty.
         */
        public static AboutTab1 getInstance(ArrayList<LibraryHolder> libraries, ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks) {
            AboutTab1 aboutTab1 = new AboutTab1();
            aboutTab1.libraries = libraries;
            aboutTab1.adNetworks = adNetworks;
            return aboutTab1;
        }

        /**
         * The dialog answers onOpenLibs with tab 1 and onOpenPrivacy with tab 3.
         */
        public interface onLibrariesOpen{
            void onOpenLibs();
            void onOpenPrivacy();
        }

        private ArrayList<LibraryHolder> libraries;
        ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            setRetainInstance(true);

            Activity activity = getActivity();

            String version = "";
            try {
                // The version name comes from the package manager; if the lookup throws
                // NameNotFoundException the version text stays empty.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            View view = inflater.inflate(R.layout.alert_for_about, null);
            ((TextView) view.findViewById(R.id.text1)).setText(version);
            TextView link_email = view.findViewById(R.id.link);
            // LinkMovementMethod is what lets taps reach link spans inside this TextView's text.
            link_email.setMovementMethod(LinkMovementMethod.getInstance());
            link_email.setFocusable(true);
            link_email.setClickable(true);
            link_email.setLongClickable(true);
            link_email.setBackgroundResource(android.R.drawable.list_selector_background);

            TextView link2 = view.findViewById(R.id.link2);
            link2.setMovementMethod(LinkMovementMethod.getInstance());
            link2.setFocusable(true);
            link2.setClickable(true);
            link2.setLongClickable(true);
            link2.setBackgroundResource(android.R.drawable.list_selector_background);

            // Only when ad networks exist is the whole privacy text replaced by one clickable span
            // that opens tab 3; otherwise link2 keeps its layout text unchanged.
            if (adNetworks != null && !adNetworks.isEmpty()){
                //make the privacy text open the privacy tab
                String privacyText = link2.getText().toString();
                Spannable privacySpannable = Spannable.Factory.getInstance().newSpannable(privacyText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        if (listener != null)
                            listener.onOpenPrivacy();
                    }
                };
                // The span covers the text from 0 to its length, for example all 14 characters of
                // a 14-character label, so a tap anywhere on it fires the listener.
                privacySpannable.setSpan(clickableSpan, 0, privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                link2.setText(privacySpannable);
            }

            // The libraries link is made visible only for a non-empty list; with null or empty the
            // layout's own visibility of link3 is left as it is.
            if (libraries != null && !libraries.isEmpty()){
                TextView openLibs = view.findViewById(R.id.link3);
                openLibs.setVisibility(View.VISIBLE);
                openLibs.setClickable(true);
                openLibs.setFocusable(true);
                openLibs.setMovementMethod(LinkMovementMethod.getInstance());

                String libsText = openLibs.getText().toString();
                Spannable libsSpannable = Spannable.Factory.getInstance().newSpannable(libsText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        if (listener != null)
                            listener.onOpenLibs();
                    }
                };
                libsSpannable.setSpan(clickableSpan, 0, libsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                openLibs.setText(libsSpannable);
            }
            return view;
        }
    }

    /**
     * Library list page: one header, an optional link and a license button per LibraryHolder, with
     * a Back button below the scroll area.
     */
    public static class AboutTab2 extends Fragment{
        private OnBackListener listener;

        public void setOnBackListener(OnBackListener listener) {
            this.listener = listener;
        }

        public interface OnBackListener{
            void onBack();
            void onDisplayLicense(int resId);
        }

        private ArrayList<LibraryHolder> libraries;
        public static AboutTab2 getInstance(ArrayList<LibraryHolder> libraries){
            AboutTab2 aboutTab2 = new AboutTab2();
            aboutTab2.libraries = libraries;
            return aboutTab2;
        }

        /**
         * The dialog reads this in showTab to decide whether the list page can be shown.
         */
        public ArrayList<LibraryHolder> getLibraries() {
            return libraries;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            setRetainInstance(true);

            Activity activity = getActivity();
            LinearLayout rootLayout = new LinearLayout(activity);
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            ScrollView scrollView = new ScrollView(activity);
            rootLayout.addView(scrollView);
            // Layout params exist only after addView, which is why sizes and margins are set after
            // adding each view here and below.
            scrollView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            scrollView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

            LinearLayout scrollViewLayout = new LinearLayout(activity);
            scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(scrollViewLayout);

            if (libraries != null){
                for (LibraryHolder item : libraries){
                    TextView header = new TextView(activity, null, android.R.attr.textAppearanceLarge);
                    header.setGravity(Gravity.CENTER);
                    header.setTypeface(null, Typeface.BOLD);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                    header.setSingleLine(true);
                    header.setText(item.header);
                    scrollViewLayout.addView(header);

                    TextView link = null;
                    // The link row is built only for a non-empty link; Linkify.ALL then turns web
                    // addresses, emails and phone numbers in it into spans.
                    if (!item.link.isEmpty()){
                        link = new TextView(activity);
                        link.setText(item.link);
                        link.setGravity(Gravity.CENTER);
                        link.setMovementMethod(LinkMovementMethod.getInstance());
                        link.setFocusable(true);
                        link.setClickable(true);
                        link.setLongClickable(true);
                        link.setBackgroundResource(android.R.drawable.list_selector_background);
                        Linkify.addLinks(link, Linkify.ALL);
                        scrollViewLayout.addView(link);
                    }

                    Button button = new Button(activity);
                    button.setText("Display license");
                    // Copied into a final local so each button's click sends its own library's
                    // resource id.
                    final int resId = item.resId;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null)
                                listener.onDisplayLicense(resId);
                        }
                    });
                    scrollViewLayout.addView(button);

                    // Headers get a 10 dp top margin, converted by Utils.dp_to_px, to separate the
                    // entries.
                    header.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout.LayoutParams)header.getLayoutParams()).topMargin = Utils.dp_to_px(activity, 10);
                    if (link != null)
                        link.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                    button.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            rootLayout.addView(relativeLayout);

            Button button = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            button.setSingleLine(true);
            button.setAllCaps(true);
            button.setText("Back");
            // The button bar sits under the scroll view; ALIGN_PARENT_RIGHT pins Back to its right
            // edge.
            relativeLayout.addView(button);
            ((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onBack();
                }
            });

            return rootLayout;
        }
    }

    /**
     * Immutable entry for one library: its header text, a link string that AboutTab2 skips when
     * empty, and the raw resource id of its license text handed to AboutTab3.
     */
    public static class LibraryHolder{
        public final String header;
        public final String link;
        public final int resId;

        public LibraryHolder(String header, String link, int resId) {
            this.header = header;
            this.link = link;
            this.resId = resId;
        }
    }

    public static class AboutTab3 extends Fragment{
        /**
         * Marks an instance with no license; showTab treats it as absent and onCreateView asks to
         * go back.
         */
        public static final int resIdDefault = -1;
        private OnBackListener listener;


        public void setOnBackListener(OnBackListener listener) {
            this.listener = listener;
        }

        public interface OnBackListener{
            void onBack();
        }

        private int resID = resIdDefault;
        public static AboutTab3 getInstance(int resID){
            AboutTab3 aboutTab3 = new AboutTab3();
            aboutTab3.resID = resID;
            return aboutTab3;
        }

        public int getResID() {
            return resID;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            setRetainInstance(true);

            Activity activity = getActivity();
            Resources resources = getResources();

            LinearLayout rootLayout = new LinearLayout(activity);
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            // With no license the tab calls onBack during view creation, letting the dialog switch
            // to tab 0, but still builds a page holding only the Back button.
            if (resID == resIdDefault){
                if (listener != null)
                    listener.onBack();
            }
            else{
                TextView textView = new TextView(activity);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                textView.setTypeface(Typeface.MONOSPACE);
                // openRawResource opens the raw file whose id the library entry carried;
                // readStream turns it into one string.
                textView.setText(readStream(resources.openRawResource(resID)));
                textView.setHorizontalScrollBarEnabled(true);
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                // Weight 50 on the text, with the button bar added after it unweighted, gives the
                // text the remaining height above Back; the margins are 5 dp on top and both
                // sides.
                rootLayout.addView(textView);
                ((LinearLayout.LayoutParams)textView.getLayoutParams()).weight = 50;
                ((LinearLayout.LayoutParams)textView.getLayoutParams()).topMargin = Utils.dp_to_px(activity, 5);
                ((LinearLayout.LayoutParams)textView.getLayoutParams()).leftMargin = Utils.dp_to_px(activity, 5);
                ((LinearLayout.LayoutParams)textView.getLayoutParams()).rightMargin = Utils.dp_to_px(activity, 5);
            }

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            rootLayout.addView(relativeLayout);

            Button button = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            button.setSingleLine(true);
            button.setAllCaps(true);
            button.setText("Back");
            relativeLayout.addView(button);
            ((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onBack();
                }
            });

            return rootLayout;
        }

        /**
         * Reads every line with the platform default charset and appends a newline after each, so
         * the input a CRLF b becomes a, newline, b, newline. An IOException while reading ends the
         * loop and returns the text gathered so far.
         */
        private static String readStream(InputStream inputStream){
            StringBuffer buffer = null;
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                buffer  = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null){
                    buffer.append(line + "\n");
                }
                inputStream.close();
            } catch (IOException e) {
            }
            return buffer.toString();
        }
    }

    /**
     * Privacy page built from the ad networks and the privacy link.
     */
    public static class AboutTab4 extends Fragment{

        private OnBackListener listener;


        public void setOnBackListener(OnBackListener listener) {
            this.listener = listener;
        }

        public interface OnBackListener{
            void onBack();
        }

        private String privacyLink;
        private ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks;
        public static AboutTab4 getInstance(ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> adNetworks, String privacyLink) {
            AboutTab4 aboutTab4 = new AboutTab4();
            aboutTab4.adNetworks = adNetworks;
            aboutTab4.privacyLink = privacyLink;
            return aboutTab4;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            setRetainInstance(true);

            Activity activity = getActivity();

            LinearLayout rootLayout = new LinearLayout(activity);
            rootLayout.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(activity, null, android.R.attr.textAppearanceSmall);
            textView.setGravity(Gravity.CENTER);
            textView.setClickable(true);
            textView.setFocusable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // DialogConsent.AdNetworksFragment.getPrivacyText returns HTML; Html.fromHtml turns it
            // into spans and the LinkMovementMethod set above makes its links tappable.
            textView.setText(Html.fromHtml(DialogConsent.AdNetworksFragment.getPrivacyText(adNetworks, privacyLink)));
            // The text gets 10 dp margins on all four sides.
            rootLayout.addView(textView);
            ((LinearLayout.LayoutParams)textView.getLayoutParams()).topMargin = Utils.dp_to_px(activity, 10);
            ((LinearLayout.LayoutParams)textView.getLayoutParams()).bottomMargin = Utils.dp_to_px(activity, 10);
            ((LinearLayout.LayoutParams)textView.getLayoutParams()).leftMargin = Utils.dp_to_px(activity, 10);
            ((LinearLayout.LayoutParams)textView.getLayoutParams()).rightMargin = Utils.dp_to_px(activity, 10);

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            rootLayout.addView(relativeLayout);

            // Same Back bar as the other tabs; the dialog answers onBack with tab 0.
            Button button = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
            button.setSingleLine(true);
            button.setAllCaps(true);
            button.setText("Back");
            relativeLayout.addView(button);
            ((RelativeLayout.LayoutParams)button.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onBack();
                }
            });

            return rootLayout;
        }
    }
}
