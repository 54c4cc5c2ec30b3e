/*
 * Shows a non-cancelable ad-consent dialog and stores the user's yes/no answer in shared
 * preferences under one key, which the static helpers read, write and clear. showConsent skips the
 * dialog when an answer is already stored. With the country check on, it also skips the dialog
 * when CheckLocation decides the device is outside the listed countries, and then stores consent
 * as true. Otherwise the dialog hosts two child fragments in one frame: the consent question and a
 * list of ad networks with privacy links, switched by hiding one and showing the other. Choices
 * flow from ConsentFragment through the dialog's inner listener to the caller's ConsentListener,
 * and the dialog then dismisses itself.
 */
package com.zalneto.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalneto.terminalnative.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DialogConsent extends DialogFragment {
    /**
     * Shared-preferences file holding the consent flag; every static helper opens it in private
     * mode.
     */
    private static final String PREFERENCE_FILE="consentpref";
    /**
     * Key of the stored answer; its presence, not its value, decides whether showConsent asks
     * again.
     */
    private static final String PREFERENCE_KEY="adconsent_1";
    /**
     * Tag the dialog is shown under, so getConsentDialog and close can find an open instance.
     */
    private static final String FRAGMENT_ID="consent_dlg";
    private static final String PREFERENCE_KEY_DATA="adconsentdata";
    /**
     * Handed to the list fragment; empty by default, which renders an empty line where the network
     * names go.
     */
    private ArrayList<AdNetworksFragment.AdNetwork> adNetworks=new ArrayList<>();
    public static class AdNetworksFragment extends Fragment{ // fragment that holds list of the ad networks that show up on the dialogs
        /**
         * Created in onCreateView and null before it, which setAdNetworks checks before rebuilding
         * the text.
         */
        private TextView text;
        /**
         * Called by the Back button; when null the button does nothing.
         */
        private OnBackListener listener;
        public static class AdNetwork{ // ad network to be shown on the List
            public String name;
            public String privacy;
            public AdNetwork(String name,String privacy){
                this.name=name;
                this.privacy=privacy;
            }
        }
        public static interface OnBackListener{ // will be called when back is pressed
            void onBack();
        }
        public void setOnBackListener(OnBackListener listener){ // set back listener
            this.listener=listener;
        }
        private ArrayList<AdNetwork> adNetworks; // list of ad networks
        public void setAdNetworks(ArrayList<AdNetwork> adNetworks){ // set list of ad networks
            this.adNetworks=adNetworks;
            // Before the view exists the update is skipped; onCreateView calls updateText itself,
            // so the list still appears.
            if (text!=null){
                updateText();
            }
        }
        /**
         * Requires text to be non-null; rebuilds the HTML and sets LinkMovementMethod so the
         * anchor tags become tappable links rather than plain styled text.
         */
        private void updateText(){
            String fulltext=getPrivacyText(adNetworks,"https://apps.example/privacy-policy");
            text.setClickable(true);
            text.setFocusable(true);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setText(Html.fromHtml(fulltext));
        }
        public static String getAdNetworksString(ArrayList<AdNetwork> adNetworks){ // returns list of the ad networks with the privacy policy links(saparated by comma)
            String names="";
            if (adNetworks==null){
                return names;
            }
            int size=adNetworks.size();
            for (int i=0;i<size;i++){
                AdNetwork adnet=adNetworks.get(i);
                names+=linkToString(adnet.privacy,adnet.name);
                // Example: networks (A, pa) and (B, pb) give <a href="pa">A</a>, <a
                // href="pb">B</a>; no comma follows the last entry, and an empty list gives an
                // empty string.
                if (i<size-1){
                    names+=", ";
                }
            }
            return names;
        }
        /**
         * Href and text are placed into the markup unchanged, so any HTML in them is parsed by
         * Html.fromHtml.
         */
        private static String linkToString(String href,String text){ // returns html link with the given text
            return "<a href=\""+href+"\">"+text+"</a>";
        }
        public static String getPrivacyText(ArrayList<AdNetwork> adNetworks,String privacyurl){ // returns text with privacy policies information
            return "We use following third-party services in our app: <br><br>"+
                    getAdNetworksString(adNetworks)+"<br><br>"+
                    "Click on service to check out it's privacy policy or click following to check out "+linkToString(privacyurl,"our privacy policy");
        }
        public static AdNetworksFragment getInstance(){
            return new AdNetworksFragment();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context activity=getActivity();
            // The text can outgrow the dialog, so the views sit in a vertical LinearLayout inside
            // a ScrollView.
            ScrollView scroll_view=new ScrollView(activity);
            LinearLayout linear_layout=new LinearLayout(activity);
            linear_layout.setOrientation(LinearLayout.VERTICAL);
            scroll_view.addView(linear_layout);

            text=new TextView(activity,null,android.R.attr.textAppearanceSmall);
            text.setGravity(Gravity.CENTER);
            // Needed here because setAdNetworks may have run before this view existed and skipped
            // the update.
            updateText();
            // The margin casts below only work after addView, because the LinearLayout assigns its
            // own LayoutParams when the view is added.
            linear_layout.addView(text);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).topMargin= Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);

            Button backbutton=new Button(activity);
            backbutton.setText("Back");
            linear_layout.addView(backbutton);
            ((LinearLayout.LayoutParams)backbutton.getLayoutParams()).topMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)backbutton.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)backbutton.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)backbutton.getLayoutParams()).bottomMargin=Utils.dp_to_px(activity,10);
            backbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null){
                        listener.onBack();
                    }
                }
            });
            return scroll_view;
        }
    }
    public static class ConsentFragment extends Fragment { // this fragment holds information on how behaviour data is being used and question if user is OK with that
        public static interface ConsentListener{ // listener for consent choice
            void onAdChoice(boolean choice);
            void onPurchaseChoice();
            void onLearnMore();
        }
        private ConsentListener listener;
        public void setConsentListener(ConsentListener listener){ // set consent listener
            this.listener=listener;
        }
        /**
         * Wires the listener at creation; the dialog itself uses the plain constructor and sets
         * its listener in get_fragments instead.
         */
        public static ConsentFragment getInstance(ConsentListener listener){
            ConsentFragment consentFragment=new ConsentFragment();
            consentFragment.setConsentListener(listener);
            return consentFragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Context activity=getActivity();
            ScrollView scroll_view=new ScrollView(activity);
            LinearLayout linear_layout=new LinearLayout(activity);
            linear_layout.setOrientation(LinearLayout.VERTICAL);
            scroll_view.addView(linear_layout);
            TextView text=new TextView(activity,null,android.R.attr.textAppearanceSmall);
            text.setGravity(Gravity.CENTER);
            text.setTypeface(null, Typeface.BOLD);
            text.setText("We care about your privacy and data security. We keep this app free by showing ads.");
            linear_layout.addView(text);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).topMargin= Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            // The same variable is reused for each block of text; every block is added to the
            // layout before the variable is replaced.
            text=new TextView(activity,null,android.R.attr.textAppearanceLarge);
            text.setGravity(Gravity.CENTER);
            text.setTypeface(null, Typeface.BOLD);
            text.setText("Can we continue to use your data to tailor ads for you?");
            linear_layout.addView(text);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).topMargin=Utils.dp_to_px(activity,5);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            text=new TextView(activity,null,android.R.attr.textAppearanceSmall);
            text.setGravity(Gravity.CENTER);
            text.setClickable(true);
            text.setFocusable(true);
            // Without LinkMovementMethod the ClickableSpan set below would not receive taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());

            String msg="You can change your choice anytime. Our partners will collect some data and use a unique identifier on your device to show you ads. Learn more";
            Spannable spannableString=Spannable.Factory.getInstance().newSpannable(msg);
            // "Learn more" at the end of the text opens the ad networks list
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(listener!=null){
                        listener.onLearnMore();
                    }
                }
            },132,142, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.setText(spannableString);
            linear_layout.addView(text);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).topMargin=Utils.dp_to_px(activity,5);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            text=new TextView(activity,null,android.R.attr.textAppearanceSmall);
            text.setGravity(Gravity.CENTER);
            text.setText("By agreeing continue to see relevant ads, you are confirming that you are over the age of 16.");
            linear_layout.addView(text);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).topMargin=Utils.dp_to_px(activity,5);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)text.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            // Buttons appear in the order they are added: accept above deny.
            Button accept=new Button(activity);
            accept.setAllCaps(false);
            accept.setText("Yes, continue to see relevant ads");
            linear_layout.addView(accept);
            ((LinearLayout.LayoutParams)accept.getLayoutParams()).topMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)accept.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)accept.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            Button deny=new Button(activity);
            deny.setAllCaps(false);
            deny.setText("No, see ads that are less relevant");
            linear_layout.addView(deny);
            ((LinearLayout.LayoutParams)deny.getLayoutParams()).topMargin=Utils.dp_to_px(activity,5);
            ((LinearLayout.LayoutParams)deny.getLayoutParams()).leftMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)deny.getLayoutParams()).rightMargin=Utils.dp_to_px(activity,10);
            ((LinearLayout.LayoutParams)deny.getLayoutParams()).bottomMargin=Utils.dp_to_px(activity,10);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persists the answer before notifying, so a later showConsent finds the key
                    // and reports it without showing the dialog.
                    setConsent(activity,true);
                    if (listener!=null){
                        listener.onAdChoice(true);
                    }
                }
            });
            deny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A denial is stored too, as false; only resetConsent makes the dialog appear
                    // again.
                    setConsent(activity,false);
                    if (listener!=null){
                        listener.onAdChoice(false);
                    }
                }
            });
            return scroll_view;
        }
    }

    private ConsentListener listener; // this listener is for handling button choices
    public static interface ConsentListener{ // responsible for handling result of consent choice
        void onAdChoice(boolean choice);
        void onPurchaseChoice();
    }
    public void setConsentListener(ConsentListener listener){ // set consent listener
        this.listener=listener;
    }
    public boolean isLooseData(){ // this dialog keeps listeners so if data is loose you need to call setConsentListener function
        // A null listener means this instance lost its plain fields, as happens when the fragment
        // is recreated from saved state; showConsent then supplies the ad networks and listener
        // again.
        if (listener==null){
            return true;
        }
        return false;
    }

    public static boolean getConsent(Context context){
        // Returns the stored answer, or false when nothing has been stored yet.
        SharedPreferences sp=context.getSharedPreferences(PREFERENCE_FILE,Context.MODE_PRIVATE);
        if (sp.contains(PREFERENCE_KEY)){
            return sp.getBoolean(PREFERENCE_KEY,false);
        }
        return false;

    }
    public static void setConsent(Context context,boolean consent){
        SharedPreferences sp=context.getSharedPreferences(PREFERENCE_FILE,Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value is visible to getConsent
        // immediately.
        sp.edit().putBoolean(PREFERENCE_KEY,consent).apply();
    }
    public static void resetConsent(Context context){
        SharedPreferences sp=context.getSharedPreferences(PREFERENCE_FILE,Context.MODE_PRIVATE);
        // Removing the key, rather than storing false, is what makes showConsent ask again.
        sp.edit().remove(PREFERENCE_KEY).apply();
    }
    public static DialogConsent getConsentDialog(FragmentManager fragmentManager){ // return consent dialog retrieved from fragment manager by its tag
        return (DialogConsent)fragmentManager.
                findFragmentByTag(FRAGMENT_ID);
    }

    public static void close(Context context){ // close dialog if it is open
        // The context must be a FragmentActivity, as the cast requires.
        DialogConsent dialog= getConsentDialog(((FragmentActivity)context).getSupportFragmentManager());
        if (dialog!=null){
            dialog.dismiss();
        }
    }
    public static void showConsent(Context context, ArrayList<AdNetworksFragment.AdNetwork> adNetworks, ConsentListener listener,boolean countrycheck){ // shows the consent dialog
        // The listener is called directly in several branches, so it must not be null, and the
        // context must be a FragmentActivity.
        SharedPreferences sp=context.getSharedPreferences(PREFERENCE_FILE,Context.MODE_PRIVATE);
        // A stored answer goes straight to the listener and no dialog is shown.
        if (sp.contains(PREFERENCE_KEY)){
            listener.onAdChoice(sp.getBoolean(PREFERENCE_KEY,false));
        }else{
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            DialogConsent dialog = getConsentDialog(fragmentManager);
            if (dialog == null) {
                // Outside the listed countries no question is asked: consent is stored as true and
                // reported at once. With countrycheck false this branch is skipped and the dialog
                // is shown.
                if (countrycheck && !CheckLocation.isInEEA(context)) {
                    setConsent(context,true);
                    listener.onAdChoice(true);
                }else{
                    DialogConsent consentDialog = new DialogConsent();
                    consentDialog.setAdNetworks(adNetworks);
                    consentDialog.setConsentListener(listener);
                    // Shown under FRAGMENT_ID so that a second showConsent finds this instance
                    // instead of opening another.
                    consentDialog.show(fragmentManager, FRAGMENT_ID);
                }
            } else {
                // An existing dialog gets its ad networks back only when it has lost its listener,
                // but the listener is replaced in every case, so the latest caller receives the
                // answer.
                if (dialog.isLooseData()) {
                    dialog.setAdNetworks(adNetworks);
                    dialog.updateFragmentAdNetworks();
                }
                dialog.setConsentListener(listener);
            }
        }
    }
    /**
     * Convenience form with no ad networks and the country check on.
     */
    public static void showConsent(Context context, ConsentListener listener){ // shows consent dialog
        ArrayList<AdNetworksFragment.AdNetwork> adNetworks=new ArrayList<>();
        showConsent(context,adNetworks,listener,true);
    }
    public static void showConsent(Context context, ConsentListener listener,boolean countrycheck){ // shows consent dialog
        ArrayList<AdNetworksFragment.AdNetwork> adNetworks=new ArrayList<>();
        showConsent(context,adNetworks,listener,countrycheck);
    }
    public void setAdNetworks(ArrayList<AdNetworksFragment.AdNetwork> adNetworks){ // set ad network
        this.adNetworks=adNetworks;
    }
    public void updateFragmentAdNetworks(){
        // fragments[1] stays null until onCreateView has run get_fragments, so before then this
        // call does nothing.
        Fragment adFragment=fragments[1];
        if (adFragment!=null){
            ((AdNetworksFragment)adFragment).setAdNetworks(adNetworks);
        }
    }
    /**
     * Index 0 is the consent question and index 1 the ad-network list; show_fragment and the
     * listeners use these indexes.
     */
    private Fragment[] fragments=new Fragment[2];
    private String[] fragments_tags=new String[]{"frag_1","frag_2"};
    /**
     * Fixed id of the container frame; child fragments are added by this id, and restored ones
     * attach to the new frame through it.
     */
    private final static int frame_id=1001;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog; only an ad choice dismisses it.
        this.setCancelable(false);
        FragmentActivity activity=getActivity();
        Dialog dialog=getDialog();
        getDialog().getWindow();

        // Must happen before the content view is set, which DialogFragment does with the view
        // returned here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout frameLayout=new FrameLayout(activity);
        frameLayout.setId(frame_id);


        get_fragments();
        // fragment_position starts at 0, so a new instance opens on the consent question.
        show_fragment(fragment_position);

        return frameLayout;
    }
    private int fragment_position=0;
    /**
     * Reuses child fragments that the child FragmentManager restored, matching them by type. If
     * either is missing, both are created and added with tags frag_1 and frag_2. Listeners and ad
     * networks are set on every call because they are plain fields that recreation does not keep.
     */
    private void get_fragments(){
        FragmentManager fragmentManager=getChildFragmentManager();
        List<Fragment> list=fragmentManager.getFragments();

        for (Fragment fragment:list){
            if (fragment instanceof ConsentFragment){
                fragments[0]=fragment;
            }else if (fragment instanceof AdNetworksFragment){
                fragments[1]=fragment;
            }
        }
        if (fragments[0]==null || fragments[1]==null){
            fragments[0]=new ConsentFragment();
            fragments[1]=AdNetworksFragment.getInstance();
            for (int i=0;i<fragments.length;i++){
                // Each fragment gets its own transaction; both stay visible until show_fragment
                // hides one.
                fragmentManager.beginTransaction()
                        .add(frame_id, fragments[i], fragments_tags[i]).commit();
            }
        }
        ((ConsentFragment)fragments[0]).setConsentListener(new ConsentFragment.ConsentListener() {
            @Override
            public void onAdChoice(boolean choice) {
                if (listener!=null) {
                    listener.onAdChoice(choice);
                }
                // The choice is forwarded before dismissing, so the caller hears it even though
                // the dialog closes.
                dismiss();
            }

            @Override
            public void onPurchaseChoice() {
                if (listener != null) {
                    listener.onPurchaseChoice();
                }
            }

            @Override
            public void onLearnMore() {
                // Learn more switches pages inside the same dialog; Back in the list returns to
                // index 0.
                show_fragment(1);
            }
        });
        ((AdNetworksFragment)fragments[1]).setAdNetworks(adNetworks);
        ((AdNetworksFragment)fragments[1]).setOnBackListener(new AdNetworksFragment.OnBackListener() {
            @Override
            public void onBack() {
                show_fragment(0);
            }
        });

    }
    /**
     * Hides every non-null fragment and then shows fragments[pos] in a later commit, so only the
     * chosen page ends up visible; pos must be 0 or 1.
     */
    private void show_fragment(int pos){

        // Remembered so the same page is shown when onCreateView runs again on this instance.
        fragment_position=pos;
        FragmentManager fragmentManager=getChildFragmentManager();
        for (Fragment fragment:fragments){
            if (fragment!=null){
                fragmentManager.beginTransaction().hide(fragment).commit();
            }
        }
        fragmentManager.beginTransaction().show(fragments[pos]).commit();
    }
    /**
     * Each check returns true (listed country), false (not listed) or null (undecided). isInEEA
     * falls through them in order.
     */
    public static class CheckLocation { // location check that decides whether the consent dialog is needed

        /**
         * Example: SIM "de" returns true at once. SIM "us" with network "us" returns false. SIM
         * "us" with no network code, a CDMA phone, or no SIM returns null, which leaves the
         * decision to the next check.
         */
        public static Boolean isRequestInEEAOrUnknownViaTelephonyManagerCheck(Context context) {
            boolean simUnknown=true;
            try{
                // Any exception, including a missing telephony service, is swallowed and leaves
                // simUnknown true.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = telephonyManager.getSimCountryIso();
                // Only two-letter codes are compared. An unlisted two-letter SIM country marks
                // the SIM as known; an empty code (no SIM) leaves it unknown.
                if (simCountry!=null && simCountry.length()==2 && EUCountry.contains(simCountry.toUpperCase())){
                    return true;
                }else if (simCountry!=null && simCountry.length()==2){
                    simUnknown=false;
                }
            }catch (Exception ex) {
            }
            // the answer is only certain when the network country is known too
            boolean inEEAOrUncertain=true;
            try {
                TelephonyManager telephonyManager= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The network country is read only on phones that are neither CDMA nor phone-less;
                // otherwise the result stays null.
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    String network_country = telephonyManager.getNetworkCountryIso();
                    if (network_country!=null && network_country.length()==2 && EUCountry.contains(network_country.toUpperCase())){
                        return true;
                    }else if (network_country!=null && network_country.length()==2){
                        // An unlisted network country gives a definite false only when the SIM
                        // country was also known and unlisted.
                        inEEAOrUncertain=simUnknown;
                    }
                }
            }catch (Exception ex){

            }
            return inEEAOrUncertain?null:false;
        }
        /**
         * Example: "Europe/Paris" becomes "europe/paris", which is long enough and contains
         * "euro", so the result is true. "America/New_York" gives false, and "UTC" is under ten
         * characters and gives null.
         */
        public static Boolean isRequestInEEAOrUnknownViaTimezoneCheck() {
            try {
                final String timeZonePattern = "euro";
                String timezone = TimeZone.getDefault().getID().toLowerCase();

                if (timezone.length() < 10) {
                    // too short to tell the region
                    return null;
                }

                if (timezone.contains(timeZonePattern)) {
                    return true;
                }
            }
            catch (Exception ex) {
                return null;
            }
            return false;
        }
        /**
         * An empty country code matches nothing and gives false, so null comes only from an
         * exception.
         */
        public static Boolean isRequestInEEAOrUnknownViaLocaleCheck() {
            try {
                String country = Locale.getDefault().getCountry();
                if (EUCountry.contains(country)) {
                    return true;
                }
            }
            catch (Exception ex) {
                return null;
            }
            return false;
        }
        /**
         * The checks run in the order telephony, locale, time zone, and the first non-null answer
         * wins; when all are null the device counts as inside and the dialog is shown. The
         * time-zone check runs only if the locale check throws.
         */
        public static boolean isInEEA(Context context){
            Boolean result;

            result=isRequestInEEAOrUnknownViaTelephonyManagerCheck(context);
            if (result!=null){
                return result;
            }
            result=isRequestInEEAOrUnknownViaLocaleCheck();
            if (result!=null){
                return result;
            }
            result=isRequestInEEAOrUnknownViaTimezoneCheck();
            if (result!=null){
                return result;
            }
            return true;

        }
        private enum EUCountry { // countries treated as EEA by the location check
            AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB,GF,PF,TF,EL,UK,IS,LI,NO,CH,AL,BA,MK,XK,ME,RS,TR;
            /**
             * Linear, case-insensitive comparison with the constant names; null never matches.
             */
            public static boolean contains(String country){
                for(EUCountry testCountry:EUCountry.values()){
                    if(testCountry.name().equalsIgnoreCase(country)){
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
