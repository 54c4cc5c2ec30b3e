/*
 * Adds an on-screen key panel under the full terminal fragment, stacked in a vertical layout with
 * the terminal taking the spare height. onCreateView builds the panel through makeKeyboard, which
 * loads drawables, creates buttons, wires listeners and fills the row for the current
 * keyboardMode. Ctrl and mouse buttons latch state on the terminal view and refresh their
 * highlight; the other keys build an escape sequence that is posted to ioHandler and written to
 * the session only if the client is still connected. keyboardMode is shared state: Fn flips bit 0,
 * the mouse button flips bit 1, and setUpKeyboardMode rebuilds the row after each change. Tapping
 * the terminal shows or hides the panel.
 */
package com.zalneto.sessionmanager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalneto.terminal.TerminalView;
import com.zalneto.terminalnative.MyHandler;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Utils;

public class FragmentTerminalKeyboard extends FragmentTerminalFull {

    // Buttons sizes
    private int buttonWidth = 50, buttonHeight = 40, buttonTextSize = 8, marginDefault = -1;

    /**
     * Drawables are kept as fields so updateButtonsState can recolor the same instances later.
     */
    private Drawable drawableUp, drawableDown, drawableLeft, drawableRight, drawableKeyboard;
    private Drawable drawableMouse, drawableMouseLeft, drawableMouseRight, drawableMouseMiddle;
    private ImageButton buttonUp, buttonDown, buttonLeft, buttonRight, buttonKeyboard;
    private ImageButton buttonMouse, buttonMouseLeft, buttonMouseRight, buttonMouseMiddle;
    private Button buttonFn, buttonCtrl, buttonEsc, buttonTab;
    private Button buttonF1, buttonF2, buttonF3, buttonF4, buttonF5, buttonF6;
    private Button buttonF7, buttonF8, buttonF9, buttonF10, buttonF11, buttonF12;
    private Button buttonHome, buttonEnd, buttonPgup, buttonPgdn;

    private HorizontalScrollView keyboardScrollView;
    private LinearLayout layoutMain, keyboardLayout;

    /**
     * 0 shows the navigation row, 1 the function keys and 2 the mouse buttons. Fn XORs with 1 and
     * the mouse button XORs with 2.
     */
    private int keyboardMode = 0;
    /**
     * Key sequences are posted to this handler instead of being written to the session inside the
     * click listener.
     */
    private MyHandler ioHandler = new MyHandler();

    @Override
    public void onDestroy() {
        // The handler is stopped with waitAllAndExit before the base fragment's own teardown runs.
        if (ioHandler != null)
            ioHandler.waitAllAndExit();

        super.onDestroy();
    }

    /**
     * Builds the xterm modifier parameter as 1 + shift(1) + alt(2) + ctrl(4). For example,
     * Shift+Ctrl gives 1+1+4 = 6, so ";6", and all three give ";8". With no modifier it returns an
     * empty string, so F5 stays ESC[15~.
     */
    private String getControlKeysModifier() {
        String modifier;

        boolean isShiftPressed = view.isShiftPressed(),
                isAltPressed = view.isAltPressed(),
                isCtrlPressed = view.isCtrlPressed();

        if (isCtrlPressed && isShiftPressed && isAltPressed)
            modifier = ";8";
        else if (isShiftPressed && isCtrlPressed)
            modifier = ";6";
        else if (isShiftPressed && isAltPressed)
            modifier = ";4";
        else if (isCtrlPressed && isAltPressed)
            modifier = ";7";
        else if (isShiftPressed)
            modifier = ";2";
        else if (isAltPressed)
            modifier = ";3";
        else if (isCtrlPressed)
            modifier = ";5";
        else
            modifier = "";

        return modifier;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View terminalView = super.onCreateView(inflater, container, savedInstanceState);

        // Whenever the soft keyboard closes, the key panel is brought back if a tap had hidden it.
        // This way the terminal is never left with neither input method on screen.
        view.setKbdListener(new TerminalView.softKbdListener() {

            @Override
            public void onKbdShow() {
            }

            @Override
            public void onKbdHide() {

                if (keyboardScrollView.getVisibility() == View.GONE)
                    keyboardScrollView.setVisibility(View.VISIBLE);
            }
        });

        // Process a touch event on the TerminalView
        view.setOnClickListener(new TerminalView.OnClickListener() {

            @Override
            public void onClick() {

                // Taps toggle the panel only while the soft keyboard is up. The panel is hidden
                // only if no mouse button is latched, so a latched button stays reachable for
                // release.
                if (view.isKeyboardHidden() == false) {

                    if (keyboardScrollView.getVisibility() == View.VISIBLE) {

                        if (view.isMouseLeftPressed() == false &&
                                view.isMouseRightPressed() == false &&
                                view.isMouseMiddlePressed() == false)

                            // Hide keyboard panel
                            keyboardScrollView.setVisibility(View.GONE);

                    } else
                        keyboardScrollView.setVisibility(View.VISIBLE);
                }
            }
        });

        // layoutMain is what this fragment returns in place of the base terminal view.
        layoutMain = new LinearLayout(getActualContext());
        layoutMain.setOrientation(LinearLayout.VERTICAL);

        // makeKeyboard has to run first because it creates keyboardScrollView, which is added just
        // below.
        makeKeyboard();

        // Place the TerminalView and the keyboard panel
        // The second should have the minimum possible height
        layoutMain.addView(terminalView);
        // The casts below depend on addView having given each child LinearLayout params. Weight 50
        // against 0 lets the terminal take all leftover height while the panel keeps its natural
        // height.
        layoutMain.addView(keyboardScrollView);
        ((LinearLayout.LayoutParams) terminalView.getLayoutParams()).weight = 50;
        ((LinearLayout.LayoutParams) keyboardScrollView.getLayoutParams()).weight = 0;

        // This makes the framework call onCreateOptionsMenu, which subclasses use to add their own
        // items.
        setHasOptionsMenu(true);

        return layoutMain;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation or size change the row goes back to the navigation keys and margins are
        // recomputed for the new display width.
        keyboardMode = 0;
        setUpKeyboardMode();
    }

    /**
     * The order matters: drawables must exist before makeImageButton uses them, buttons before
     * listeners are attached, and setUpKeyboardMode comes last because it adds those buttons.
     */
    private void makeKeyboard() {
        keyboardScrollView = new HorizontalScrollView(getActualContext());
        keyboardLayout = new LinearLayout(getActualContext());
        keyboardLayout.setOrientation(LinearLayout.HORIZONTAL);
        keyboardScrollView.addView(keyboardLayout);
        keyboardScrollView.setHorizontalScrollBarEnabled(true);

        initDrawables();
        initButtons();
        setButtonsListeners();
        setUpKeyboardMode();
    }

    private void setUpKeyboardMode() {

        // A view can have only one parent, and buttons such as Fn and mouse appear in several
        // modes, so the old row must be removed before the new one is added.
        keyboardLayout.removeAllViews();

        switch (keyboardMode) {

            // The toggle buttons come last so the delayed scroll to the right end keeps them
            // visible.
            case 0:

                keyboardLayout.addView(buttonLeft);
                keyboardLayout.addView(buttonRight);
                keyboardLayout.addView(buttonUp);
                keyboardLayout.addView(buttonDown);
                keyboardLayout.addView(buttonCtrl);
                keyboardLayout.addView(buttonFn);
                keyboardLayout.addView(buttonMouse);
                keyboardLayout.addView(buttonKeyboard);

                break;


            // Function keys
            case 1:

                keyboardLayout.addView(buttonEsc);
                keyboardLayout.addView(buttonTab);
                keyboardLayout.addView(buttonHome);
                keyboardLayout.addView(buttonEnd);
                keyboardLayout.addView(buttonPgup);
                keyboardLayout.addView(buttonPgdn);

                keyboardLayout.addView(buttonF1);
                keyboardLayout.addView(buttonF2);
                keyboardLayout.addView(buttonF3);
                keyboardLayout.addView(buttonF4);
                keyboardLayout.addView(buttonF5);
                keyboardLayout.addView(buttonF6);
                keyboardLayout.addView(buttonF7);
                keyboardLayout.addView(buttonF8);
                keyboardLayout.addView(buttonF9);
                keyboardLayout.addView(buttonF10);
                keyboardLayout.addView(buttonF11);
                keyboardLayout.addView(buttonF12);

                keyboardLayout.addView(buttonFn);
                break;


            // Mouse
            case 2:

                keyboardLayout.addView(buttonMouseLeft);
                keyboardLayout.addView(buttonMouseMiddle);
                keyboardLayout.addView(buttonMouseRight);
                keyboardLayout.addView(buttonMouse);
                break;
        }

        // Sizing happens after the adds because each child gets its LinearLayout params only when
        // it is added.
        updateButtonsSize(keyboardLayout);

        // Scroll to the end (to display services buttons, such as keyboard and mouse toggles)
        keyboardScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                keyboardScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Converts the dp sizes to px and applies them to every child. If the buttons together are
     * narrower than the real display width, the spare space is split into nButtons+1 equal left
     * margins. For example, with a 1080 px display, 150 px buttons and 4 mouse buttons, 600 < 1080
     * gives (1080-600)/5 = 96 px each. With 8 buttons, 1200 ≥ 1080 falls back to marginDefault.
     */
    private void updateButtonsSize(LinearLayout layout) {
        int w = Utils.dp_to_px(getActualContext(), buttonWidth),
                h = Utils.dp_to_px(getActualContext(), buttonHeight);

        int nButtons = layout.getChildCount();

        for (int i = 0; i < nButtons; i++) {

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();

            params.width = w;
            params.height = h;

            // The original margin is captured once, so rows that overflow the display can go back
            // to it after a narrower row has changed margins.
            if (marginDefault == -1)
                marginDefault = params.leftMargin;

            // Calculate margins
            if (w * nButtons < com.zalneto.terminal.Utils.get_real_display_width(getActualContext()))
                params.leftMargin = (com.zalneto.terminal.Utils.get_real_display_width(getActualContext()) - w * nButtons) / (nButtons + 1);

            else
                params.leftMargin = marginDefault;
        }
    }

    private void setButtonsListeners() {

        // Switches between the navigation row (0) and the function keys (1).
        final View.OnClickListener fn = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switch function keys mode
                keyboardMode ^= 1;
                setUpKeyboardMode();
            }
        },
                changeMouse = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Switches between the navigation row (0) and the mouse row (2).
                        keyboardMode ^= 2;
                        setUpKeyboardMode();
                    }
                },
                keyboardToggle = new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {

                        // Shows or hides the soft keyboard depending on its current state. Its
                        // hide callback then brings the panel back.
                        if (view.isKeyboardHidden()) {
                            view.show_keyboard();
                        } else {
                            view.hide_keyboard();
                        }
                    }
                },

                action = new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        // cmd stays null for latching buttons (ctrl and mouse), so nothing is sent
                        // for them.
                        String cmd = null;

                        // One listener serves every key and tells them apart by reference. Each
                        // latching press updates the terminal view's state before the highlight is
                        // refreshed.
                        if (button == buttonCtrl) {
                            view.pressCtrl();
                            updateButtonsState();
                        } else if (button == buttonMouseLeft) {
                            view.pressMouseLeft();
                            updateButtonsState();
                        } else if (button == buttonMouseRight) {
                            view.pressMouseRight();
                            updateButtonsState();
                        } else if (button == buttonMouseMiddle) {
                            view.pressMouseMiddle();
                            updateButtonsState();
                        } else if (button == buttonHome)
                            cmd = "\u001b[H";
                        else if (button == buttonEnd)
                            cmd = "\u001b[F";
                        else if (button == buttonPgup)
                            cmd = "\u001b[5" + getControlKeysModifier() + "~";
                        else if (button == buttonPgdn)
                            cmd = "\u001b[6" + getControlKeysModifier() + "~";
                        else if (button == buttonEsc)
                            cmd = "\u001b";
                        else if (button == buttonTab)
                            cmd = "\t";
                        else if (button == buttonUp)
                            cmd = "\u001b[A";
                        else if (button == buttonDown)
                            cmd = "\u001b[B";
                        else if (button == buttonRight)
                            cmd = "\u001b[C";
                        else if (button == buttonLeft)
                            cmd = "\u001b[D";
                        else if (button == buttonF1) {
                            // Function keys use VT220 codes, which skip 16 and 22, so F6 is 17 and
                            // F11 is 23. The modifier goes before the tilde; for example, Ctrl+F5
                            // is ESC[15;5~.
                            cmd = "\u001b[11" + getControlKeysModifier() + "~";
                        } else if (button == buttonF2) {
                            cmd = "\u001b[12" + getControlKeysModifier() + "~";
                        } else if (button == buttonF3) {
                            cmd = "\u001b[13" + getControlKeysModifier() + "~";
                        } else if (button == buttonF4) {
                            cmd = "\u001b[14" + getControlKeysModifier() + "~";
                        } else if (button == buttonF5) {
                            cmd = "\u001b[15" + getControlKeysModifier() + "~";
                        } else if (button == buttonF6) {
                            cmd = "\u001b[17" + getControlKeysModifier() + "~";
                        } else if (button == buttonF7) {
                            cmd = "\u001b[18" + getControlKeysModifier() + "~";
                        } else if (button == buttonF8) {
                            cmd = "\u001b[19" + getControlKeysModifier() + "~";
                        } else if (button == buttonF9) {
                            cmd = "\u001b[20" + getControlKeysModifier() + "~";
                        } else if (button == buttonF10) {
                            cmd = "\u001b[21" + getControlKeysModifier() + "~";
                        } else if (button == buttonF11) {
                            cmd = "\u001b[23" + getControlKeysModifier() + "~";
                        } else if (button == buttonF12) {
                            cmd = "\u001b[24" + getControlKeysModifier() + "~";
                        }

                        // The string is turned into bytes on the click, while the connection check
                        // runs only when the handler executes. A disconnect in between therefore
                        // drops the key instead of writing it.
                        if (cmd != null) {
                            final byte[] cmdFinal = cmd.getBytes();
                            ioHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (session.isClientConnected())
                                        session.clientInput(cmdFinal, cmdFinal.length);
                                }
                            });
                        }
                    }
                };

        // Fn, keyboard and mouse toggles each get a dedicated listener, and every other button
        // shares action.
        buttonFn.setOnClickListener(fn);
        buttonKeyboard.setOnClickListener(keyboardToggle);
        buttonMouse.setOnClickListener(changeMouse);
        buttonMouseLeft.setOnClickListener(action);
        buttonMouseRight.setOnClickListener(action);
        buttonMouseMiddle.setOnClickListener(action);
        buttonCtrl.setOnClickListener(action);

        buttonEsc.setOnClickListener(action);
        buttonTab.setOnClickListener(action);
        buttonUp.setOnClickListener(action);
        buttonDown.setOnClickListener(action);
        buttonLeft.setOnClickListener(action);
        buttonRight.setOnClickListener(action);
        buttonHome.setOnClickListener(action);
        buttonEnd.setOnClickListener(action);
        buttonPgup.setOnClickListener(action);
        buttonPgdn.setOnClickListener(action);
        buttonF1.setOnClickListener(action);
        buttonF2.setOnClickListener(action);
        buttonF3.setOnClickListener(action);
        buttonF4.setOnClickListener(action);
        buttonF5.setOnClickListener(action);
        buttonF6.setOnClickListener(action);
        buttonF7.setOnClickListener(action);
        buttonF8.setOnClickListener(action);
        buttonF9.setOnClickListener(action);
        buttonF10.setOnClickListener(action);
        buttonF11.setOnClickListener(action);
        buttonF12.setOnClickListener(action);
    }

    /**
     * Each icon is loaded with the current theme and passed through Utils.setIconMask.
     * updateButtonsState calls the same mask again to undo its red filter.
     */
    private void initDrawables() {
        Resources res = getResources();
        drawableUp = res.getDrawable(R.drawable.ic_keyboard_up, getActualContext().getTheme());
        Utils.setIconMask(drawableUp);

        drawableDown = res.getDrawable(R.drawable.ic_keyboard_down, getActualContext().getTheme());
        Utils.setIconMask(drawableDown);

        drawableLeft = res.getDrawable(R.drawable.ic_keyboard_left, getActualContext().getTheme());
        Utils.setIconMask(drawableLeft);

        drawableRight = res.getDrawable(R.drawable.ic_keyboard_right, getActualContext().getTheme());
        Utils.setIconMask(drawableRight);

        drawableKeyboard = res.getDrawable(R.drawable.ic_keyboard, getActualContext().getTheme());
        Utils.setIconMask(drawableKeyboard);

        drawableMouse = res.getDrawable(R.drawable.mouse, getActualContext().getTheme());
        Utils.setIconMask(drawableMouse);

        drawableMouseLeft = res.getDrawable(R.drawable.mouse_left, getActualContext().getTheme());
        Utils.setIconMask(drawableMouseLeft);

        drawableMouseRight = res.getDrawable(R.drawable.mouse_right, getActualContext().getTheme());
        Utils.setIconMask(drawableMouseRight);

        drawableMouseMiddle = res.getDrawable(R.drawable.mouse_middle, getActualContext().getTheme());
        Utils.setIconMask(drawableMouseMiddle);
    }

    private ImageButton makeImageButton(Drawable d) {
        ImageButton button = new ImageButton(getActualContext());
        button.setImageDrawable(d);

        return button;
    }

    /**
     * Text size is in sp, so labels follow the user's font scale, while the button size set later
     * is in dp.
     */
    private Button makeTextButton(String text) {
        Button button = new Button(getActualContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
        button.setTypeface(null, Typeface.BOLD);

        return button;
    }

    /**
     * Must run after initDrawables; otherwise the image buttons would get null drawables.
     */
    private void initButtons() {

        buttonUp = makeImageButton(drawableUp);
        buttonDown = makeImageButton(drawableDown);
        buttonLeft = makeImageButton(drawableLeft);
        buttonRight = makeImageButton(drawableRight);
        buttonKeyboard = makeImageButton(drawableKeyboard);

        buttonMouse = makeImageButton(drawableMouse);
        buttonMouseLeft = makeImageButton(drawableMouseLeft);
        buttonMouseRight = makeImageButton(drawableMouseRight);
        buttonMouseMiddle = makeImageButton(drawableMouseMiddle);

        buttonFn = makeTextButton("Fn");
        buttonCtrl = makeTextButton("ctrl");

        buttonEsc = makeTextButton("esc");
        buttonTab = makeTextButton("tab");

        buttonF1 = makeTextButton("F1");
        buttonF2 = makeTextButton("F2");
        buttonF3 = makeTextButton("F3");
        buttonF4 = makeTextButton("F4");
        buttonF5 = makeTextButton("F5");
        buttonF6 = makeTextButton("F6");
        buttonF7 = makeTextButton("F7");
        buttonF8 = makeTextButton("F8");
        buttonF9 = makeTextButton("F9");
        buttonF10 = makeTextButton("F10");
        buttonF11 = makeTextButton("F11");
        buttonF12 = makeTextButton("F12");

        buttonHome = makeTextButton("home");
        buttonEnd = makeTextButton("end");
        buttonPgup = makeTextButton("pgup");
        buttonPgdn = makeTextButton("pgdn");
    }

    // Highlight the "ctrl" and mouse buttons, if they're pressed
    private void updateButtonsState() {

        // A latched ctrl is shown in red. When released, it copies Fn's current text color as the
        // default color.
        if (view.isCtrlPressed())
            buttonCtrl.setTextColor(Color.RED);
        else
            buttonCtrl.setTextColor(buttonFn.getCurrentTextColor());

        // A pressed mouse button gets a red SRC_ATOP filter, and a released one has its mask
        // reapplied. The drawable is set again on the button in both cases to refresh it.
        if (view.isMouseLeftPressed()) {
            drawableMouseLeft.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            buttonMouseLeft.setImageDrawable(drawableMouseLeft);
        } else {
            Utils.setIconMask(drawableMouseLeft);
            buttonMouseLeft.setImageDrawable(drawableMouseLeft);
        }

        if (view.isMouseRightPressed()) {
            drawableMouseRight.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            buttonMouseRight.setImageDrawable(drawableMouseRight);
        } else {
            Utils.setIconMask(drawableMouseRight);
            buttonMouseRight.setImageDrawable(drawableMouseRight);
        }

        if (view.isMouseMiddlePressed()) {
            drawableMouseMiddle.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            buttonMouseMiddle.setImageDrawable(drawableMouseMiddle);
        } else {
            Utils.setIconMask(drawableMouseMiddle);
            buttonMouseMiddle.setImageDrawable(drawableMouseMiddle);
        }
    }
}
