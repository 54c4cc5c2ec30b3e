/*
 * Renders a terminal session's character grid in an Android view and turns key, IME, touch and
 * pinch input into bytes for that session. Each frame, onDraw has the session fill a byte buffer
 * of 7-byte cells, then paints runs of same-styled cells as a background rectangle plus one text
 * call, and draws the cursor on top. resize derives the column and row counts from the font
 * metrics held in Display and reports them to the session; it runs from onMeasure, from onDraw
 * when the size changes, and after a pinch changes the text size, which is saved to
 * SharedPreferences. Key handling is posted to ioHandler, where keys are translated (Backspace,
 * Enter, arrows, Ctrl letters) and sent through clientInput, and typed text is collected to offer
 * a snippet list laid over the activity content. A main-looper Handler checks the session every 40
 * ms to redraw, while drags and flings scroll the session and taps send mouse reports or open the
 * keyboard.
 */
package com.zalneto.terminal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.zalneto.terminalnative.MyHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Passed as the listener to its own GestureDetector, so onDown, onScroll, onFling, onSingleTapUp
 * and onLongPress below receive this view's touches.
 */
public class TerminalView extends View
        implements android.view.GestureDetector.OnGestureListener {
    public static final String TAG_SETTINGS_NAME = "settings";
    public static final String TAG_SETTINGS_TEXT_SIZE = "text_size";
    public static final char STD_SYMBOL = ' ';
    public static final char MERGE_LINES_SYMBOL = (char) 1;
    /**
     * Text sizes are in sp, and pinch zoom keeps them within these bounds; the preference stores
     * the size minus MIN_TEXT_SIZE.
     */
    public static final int MIN_TEXT_SIZE = 8;
    public static final int MAX_TEXT_SIZE = 25;
    /**
     * Cell (line, column) starts at byte (line * terminal_width + column) * CELL_SIZE in buffer;
     * getCellAt reads the colour and effect bytes as unsigned values from 0 to 255.
     */
    private static final int CELL_SIZE = 7; // codepoint(4 bytes), background(1 byte), foreground, effect

    /**
     * Id given to the snippet ListView so isSnippetsMenuShowed can find it inside the activity's
     * content root.
     */
    private static final int SNIPPETS_LIST_ID = 65537;

    public interface softKbdListener {
        void onKbdShow();
        void onKbdHide();
    }

    public interface OnLongClickListener {
        void onLongClick();
    }

    public interface OnClickListener {
        void onClick();
    }

    /**
     * Gives 14 sp, which is stored as 6 by putTextSize.
     */
    public static int getDefaultTextSize() { return MIN_TEXT_SIZE + 6; }

    /**
     * Snippets are executed through threadHandler and key and mouse output through ioHandler, so
     * this work never runs inside UI callbacks; finalize calls waitAllAndExit on both.
     */
    private MyHandler threadHandler = new MyHandler();
    private MyHandler ioHandler = new MyHandler();

    private softKbdListener listener;
    private Context context;
    private TerminalSession session;
    /**
     * Set on detach; the invalidator loop checks it and stops reposting itself.
     */
    private boolean is_detached = false;

    /**
     * Recomputed by resize from the pixel size and the current Display metrics.
     */
    private int terminal_width, terminal_height; //size in characters

    /**
     * Each of these toggles stays latched until it is pressed again; the three mouse flags are
     * kept mutually exclusive.
     */
    private boolean ctrlPressed = false;
    private boolean buttonLeftPressed = false;
    private boolean buttonRightPressed = false;
    private boolean buttonMiddlePressed = false;

    /**
     * Last pixel size passed to resize. Zero means the size is not known yet, which makes
     * onMeasure skip its keyboard-hide check.
     */
    private int now_height = 0, now_width = 0;
    private Display display;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Flinger flinger;
    private TerminalView.OnLongClickListener onLongClickListener;
    private TerminalView.OnClickListener onClickListener;
    private Rect cursor = new Rect();
    private Handler handler;
    /**
     * Characters typed since the last Enter or snippet pick; checkSnippets uses it as a
     * case-insensitive prefix.
     */
    private StringBuilder textBuffer = new StringBuilder();
    private Snippets.Listener snippetsListener;

    private SharedPreferences mSettings;

    private boolean snippetsEnable = true; //automatic enable or disable
    private ListView snippetsList = null;

    /**
     * Font metrics for one text size. All grid geometry comes from them: a column is cursor_width
     * pixels wide and a row is text_height + margin_top pixels tall.
     */
    private static class Display {
        public int text_size, text_height, margin_top, cursor_width;
        public Paint paint;

        public Display(Context context, int text_size) {
            this.text_size = text_size;

            paint = new Paint();
            //fill paint style for drawing rectangles.
            paint.setStyle(Paint.Style.FILL);
            //anti-aliased paint
            paint.setAntiAlias(true);
            // Paint stroke of 1 dp; fills are drawn with FILL style.
            paint.setStrokeWidth(Utils.dp_to_px(context, 1));

            //set default text size
            int textSizeSP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, text_size,
                    context.getResources().getDisplayMetrics());
            paint.setTextSize(textSizeSP);
            //use monospace font by default
            paint.setTypeface(Typeface.MONOSPACE);

            Rect bounds = new Rect();
            //get text height
            //for full-height characters
            String str = "O@_O";
            paint.getTextBounds(str, 0, str.length(), bounds);
            this.text_height = bounds.height();
            //get text margin top
            this.margin_top = text_height / 3;
            //for mono-character get width
            str = "O";
            // With a monospace typeface, one glyph's advance is the width of every column.
            cursor_width = (int) paint.measureText(str, 0, str.length());
        }
    }

    /**
     * Turns a continuous pinch into one-step text size changes. scaleFactor tracks the accumulated
     * pinch, clamped to 1..10, and each time it moves 0.2 away from the point of the last step,
     * the size changes by 1 sp.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final static float minScaleFactor = 1.0f;
        private final static float maxScaleFactor = 10.0f;
        private final static float scaleSpeed = 0.2f;

        private float scaleFactor;
        private float scaleFactorOld;

        public ScaleListener() {
            scaleFactor = 5.0f;
            scaleFactorOld = scaleFactor;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Accumulates this event's ratio onto the running factor before clamping.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(minScaleFactor, Math.min(scaleFactor, maxScaleFactor));

            int textSize = display.text_size;

            // For example, starting at 5.0 and pinching out by 1.05 gives 5.25; the difference of
            // 0.25 is at least 0.2, so the text grows by 1 and 5.25 becomes the new reference.
            if (Math.abs(scaleFactor - scaleFactorOld) >= scaleSpeed)
            {
                if (scaleFactorOld < scaleFactor)
                    textSize = Math.min(MAX_TEXT_SIZE, textSize + 1);
                else
                    textSize = Math.max(MIN_TEXT_SIZE, textSize - 1);

                scaleFactorOld = scaleFactor;

                updateTextSize(textSize);
                invalidate();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            //max ScaleFactor mapped to MAX_TEXT_SIZE
            scaleFactor = maxScaleFactor / (MAX_TEXT_SIZE / (float)display.text_size);
            scaleFactorOld = scaleFactor;
            return true;
        }
    }

    /**
     * Decoded copy of one buffer cell; getCellAt builds a new one on every call.
     */
    private static class Cell {
        public char text;
        public int bkgColor;
        public int foreColor;
        public int effect;

        public Cell(char text, int bkgColor, int foreColor, int effect) {
            this.text = text;
            this.bkgColor = bkgColor;
            this.foreColor = foreColor;
            this.effect = effect;
        }
    }

    /*******************************/
    // inner vars
    private byte[] buffer;

    /**
     * Reused on every draw so the rectangle and the run text are not allocated again for each cell
     * run.
     */
    private Rect drawBackgroundRect = new Rect();
    private StringBuilder drawTextBuilder = new StringBuilder();
    /**
     * Y position of the last touch at which a scroll step happened; onDown resets it.
     */
    private float oldY = 0;

    public TerminalView(Context context, TerminalSession session) {
        super(context);

        this.context = context;
        this.session = session;

        init();
    }

    /**
     * Lets pending posted work on both handlers finish before they exit.
     */
    @Override
    protected void finalize() {
        if (ioHandler != null)
            ioHandler.waitAllAndExit();

        if (threadHandler != null)
            threadHandler.waitAllAndExit();
    }

    //text size from 8 to 25
    public static int getTextSize(SharedPreferences mSettings) {
        // Adds back the MIN_TEXT_SIZE offset; when nothing is stored, the default 6 gives back 14.
        return mSettings.getInt(TAG_SETTINGS_TEXT_SIZE, getDefaultTextSize() - MIN_TEXT_SIZE) + MIN_TEXT_SIZE;
    }

    public static void putTextSize(SharedPreferences settings, int text_size) {
        // apply() writes the value asynchronously; the in-memory preference is updated at once.
        settings.edit().putInt(TAG_SETTINGS_TEXT_SIZE, text_size - MIN_TEXT_SIZE).apply();
    }

    private boolean isKeyboardHardware() {
        // Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard, which
        // changes how show_keyboard behaves.
        return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public boolean isKeyboardHidden() {
        // Treats the keyboard as hidden when the input method manager reports it is not accepting
        // text.
        return !((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).isAcceptingText();
    }

    public boolean isAltPressed() {
        // No Alt or Shift state is kept, so both queries return false.
        return false;
    }

    public boolean isShiftPressed() {
        return false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true allows an input method to attach to this view.
        return true;
    }

    @Override
    //IME text input comes through this connection
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // TYPE_NULL declares no editable text, and NO_FULLSCREEN stops the IME from taking over
        // the screen with its extracted edit view.
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;

        // With no editable state, committed text goes to on_keyboard with code 0 and a null event,
        // so the default branch sends it as typed. Any delete request becomes one DEL, whatever
        // counts are passed.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                on_keyboard(0, null, text.toString());
                return false;
            }

            @Override
            public boolean deleteSurroundingText(int left, int right) {
                on_keyboard(KeyEvent.KEYCODE_DEL, null, null);
                return false;
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //allow receive events on this view
        setFocusableInTouchMode(true);
    }

    public void show_keyboard() {
        if (session == null)
            return;

        // Works only while the session reports a connected client; otherwise taps do nothing.
        if (!session.isClientConnectedUI())
            return;

        // this view must be FOCUSED
        if (!isKeyboardHardware())
        {
            if (requestFocus()) {
                //not correct viewport caused by keyboard resize
                now_height = 0;
                if (listener != null)
                    listener.onKbdShow();

                Activity activity = (Activity) context;
                // ADJUST_RESIZE makes the window shrink above the keyboard, so the following
                // measure and resize give the grid fewer rows.
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(this, 0);
                requestLayout();
                invalidate();
            }
        }
        else
        {
            // A hardware keyboard only needs focus, so its key events reach the OnKeyListener set
            // in init.
            requestFocus();
        }
    }

    public void hide_keyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly.
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    @Override
    public void onDetachedFromWindow() {
        // The snippet list is attached to the activity content, not to this view, so it has to be
        // removed separately.
        is_detached = true;
        closeSnippetsMenu();
        super.onDetachedFromWindow();
    }

    private void init() {
        mSettings = context.getSharedPreferences(TAG_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Display needs the stored text size, so mSettings must be loaded first.
        display = new Display(context, getTextSize(mSettings));
        flinger = new Flinger();
        gestureDetector = new GestureDetector(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down events are translated, so holding or releasing a key does not send
                // it twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    on_keyboard(keyCode, event, null);
                }

                // Consumes volume and D-pad keys so they do not also change the volume or move
                // focus; other keys, such as Back, keep their default handling.
                return (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            }
        });

        startInvalidating();

        invalidate();
    }

    //refresh view with 25 frames/second
    public void startInvalidating() {
        if (handler == null)
            handler = new Handler(context.getMainLooper());

        // A posted Runnable is queued as a message with what 0, so this finds a pending loop and
        // avoids starting a second one.
        if (!handler.hasMessages(0))
        {
            Runnable invalidator = new Runnable() {
                @Override
                public void run() {
                    if (is_detached)
                        return;

                    //allow invalidate on main thread invalidate() function for some events
                    if(session != null && session.isNeedInvalidate())
                        invalidate();

                    handler.postDelayed(this, 40);
                }
            };

            handler.post(invalidator);
        }
    }

    public void setSnippetsEnable(boolean enable) {
        snippetsEnable = enable;
    }

    public void setSnippetsListener(Snippets.Listener snippetsListener) {
        this.snippetsListener = snippetsListener;
    }

    private void checkSnippets() {
        // Fewer than two typed characters never shows suggestions.
        if (textBuffer.length() < 2) {
            closeSnippetsMenu();
            return;
        }

        final String[] snippetsNames = Snippets.list();
        final ArrayList<String> snippetsNamesList = new ArrayList<>();
        String text_buffer_str = textBuffer.toString().toLowerCase();

        // Case-insensitive prefix match; for example, a buffer of "gi" matches a name such as "Git
        // status".
        for (int i = 0; i < snippetsNames.length; i++) {
            if (snippetsNames[i].toLowerCase().startsWith(text_buffer_str)) {
                snippetsNamesList.add(snippetsNames[i]);
            }
        }

        if (snippetsNamesList.size() == 0) {
            closeSnippetsMenu();
            return;
        }

        showSnippetsMenu(snippetsNamesList);
    }

    public void closeSnippetsMenu() {
        // Called from the I/O and snippet threads, so the view removal is posted to the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (isSnippetsMenuShowed())
                {
                    ViewGroup rootView = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                    rootView.removeView(snippetsList);
                }
            }
        });
    }

    private boolean isSnippetsMenuShowed() {
        ViewGroup rootView = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        return (rootView.findViewById(SNIPPETS_LIST_ID) != null);
    }

    /**
     * Builds the ListView once and reuses it. On each call it attaches the list to the content
     * root if needed, sizes it to fit in half the screen, and places it next to the terminal
     * cursor.
     */
    private void showSnippetsMenu(final ArrayList<String> snippetsNamesList) {
        post(new Runnable() {
            @Override
            public void run() {
                if (snippetsList == null)
                {
                    snippetsList = new ListView(context);
                    snippetsList.setId(SNIPPETS_LIST_ID);
                    snippetsList.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));

                    snippetsList.setBackgroundColor(0xFF333333);
                }

                if (!isSnippetsMenuShowed())
                {
                    ViewGroup rootView = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
                    rootView.addView(snippetsList);
                }

                int listLineHeight = getListItemDefaultHeight((Activity) context);
                // Falls back to 50 dp when the theme does not resolve a list item height.
                if (listLineHeight == -1)
                    listLineHeight = Utils.dp_to_px(context, 50);

                // For example, with now_height 1000, 10 dp taken as 30 px and a pitch of 94 px per
                // item including the divider, (500 - 30) / 94 allows 5 rows; 8 matches then give a
                // 470 px list.
                int maxLinesOnScreen = Math.max(1, ((now_height / 2) - Utils.dp_to_px(context, 10)) / (listLineHeight + snippetsList.getDividerHeight()));
                int listHeight = Math.min(snippetsNamesList.size(), maxLinesOnScreen) * (listLineHeight + snippetsList.getDividerHeight());
                int listWidth = now_width / 2 - Utils.dp_to_px(context, 50);

                int cursorX = session.getCursorX();
                int cursorY = session.getCursorY();

                // Cursor rectangle using the same formulas as the cursor drawn in onDraw.
                int cursorLeft = display.cursor_width * cursorX;
                int cursorRight = cursorLeft + display.cursor_width;
                int cursorBottom = (cursorY + 1) * (display.text_height + display.margin_top) + (display.margin_top >> 1);
                int cursorTop = cursorBottom - display.text_height - (display.margin_top >> 1);

                //configure view position on the screen matching cursor position
                if (cursorX < terminal_width / 2)
                    snippetsList.setX(cursorLeft);
                else
                    snippetsList.setX(cursorRight - listWidth);

                if (cursorY < terminal_height / 2)
                    snippetsList.setY(cursorBottom);
                else
                    snippetsList.setY(cursorTop - listHeight);

                // Changes the existing LayoutParams in place; the new size is applied through the
                // following setAdapter and layout pass.
                snippetsList.getLayoutParams().width = listWidth;
                snippetsList.getLayoutParams().height = listHeight;

                snippetsList.setAdapter(new ArrayAdapter<String>(
                        context,
                        android.R.layout.simple_list_item_1,
                        snippetsNamesList));

                snippetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                        // Clears the typed prefix so the next keystroke starts a new match.
                        textBuffer.setLength(0);

                        //run the snippet on a separate handler thread
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on threadHandler; the menu is closed before the snippet
                                // runs, and the snippet is closed after execute returns.
                                closeSnippetsMenu();

                                Snippets snippet = new Snippets(snippetsNamesList.get(i));
                                snippet.execute(snippetsListener, session);
                                snippet.close();
                            }
                        });

                    }
                });
            }
        });


    }

    /**
     * Resolves the theme's small list item height and converts it to pixels with the default
     * display's metrics; returns -1 when the attribute does not resolve.
     */
    private static int getListItemDefaultHeight(Activity a) {
        int listMinItemHeight = -1;

        TypedValue typedValue = new TypedValue();

        DisplayMetrics metrics = new DisplayMetrics();

        if (a.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, typedValue, true)) {
            WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            listMinItemHeight = (int) TypedValue.complexToDimension(typedValue.data, metrics);
        }

        return listMinItemHeight;
    }
    public void stopInvalidating() {
        // Removes every pending callback, which ends the invalidator loop; startInvalidating can
        // start it again because the handler is kept.
        handler.removeCallbacksAndMessages(null);
    }

    public void pressCtrl() {
        // A latched Ctrl: while it is on, on_keyboard turns the first character of every key or
        // IME commit into a control code.
        ctrlPressed = !ctrlPressed;

        postInvalidate();
    }

    public void pressMouseLeft() {
        // Turning one mouse button on clears the other two; turning it off leaves no button
        // selected.
        buttonLeftPressed = !buttonLeftPressed;
        if(buttonLeftPressed) {
            buttonRightPressed = false;
            buttonMiddlePressed = false;
        }
    }

    public void pressMouseRight() {
        buttonRightPressed = !buttonRightPressed;
        if(buttonRightPressed) {
            buttonLeftPressed = false;
            buttonMiddlePressed = false;
        }
    }

    public void pressMouseMiddle() {
        buttonMiddlePressed = !buttonMiddlePressed;
        if(buttonMiddlePressed) {
            buttonLeftPressed = false;
            buttonRightPressed = false;
        }
    }

    public boolean isCtrlPressed() {
        return ctrlPressed;
    }

    public boolean isMouseLeftPressed() {
        return buttonLeftPressed;
    }

    public boolean isMouseRightPressed() {
        return buttonRightPressed;
    }

    public boolean isMouseMiddlePressed() {
        return buttonMiddlePressed;
    }

    /**
     * All translation happens inside the posted Runnable, so output keeps the order of input and
     * never blocks the UI thread. Callers pass either a key code with its event, IME text with
     * code 0, or KEYCODE_DEL from an IME delete.
     */
    private void on_keyboard(final int code, final KeyEvent event, final String addons) {
        if (session == null)
            return;

        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                String s = "";

                if (!session.isClientConnected())
                    return;

                switch( code ) {
                    // These keys produce no output.
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                        return; //not processed

                    case KeyEvent.KEYCODE_DEL:
                        // Telnet mode sends DEL (0x7F) and other modes send backspace (0x08).
                        if (!session.isClientTelnetMode())
                            s = "\b";
                        else
                            s = "\177";
                        break;

                    case KeyEvent.KEYCODE_ENTER:
                        // Enter returns before the shared path, so it is never Ctrl-translated,
                        // and it resets the snippet prefix.
                        if (!session.isClientTelnetMode())
                            session.clientInput("\r\n");
                        else
                            session.clientInput("\r");

                        if (snippetsEnable)
                            textBuffer.setLength(0);
                        return;

                    // Arrow keys send the standard ESC [ A to D cursor sequences.
                    case KeyEvent.KEYCODE_DPAD_UP: s = "\033[A"; break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: s = "\033[B"; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: s = "\033[C"; break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: s = "\033[D"; break;

                    default:
                        if (event != null) {
                            // The character the key types with Shift, not its printed label;
                            // keys that type none (Esc, volume, modifiers) send nothing.
                            int unicode = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK);
                            if (unicode != 0)
                                s += (char) unicode;
                        } else
                            s = addons;
                        break;
                }

                if (s != null && !s.isEmpty()) {
                    if (event != null) {
                        // Applies only to physical keys whose first character is at or above 'A':
                        // the whole string is upper- or lowercased according to the event's Shift
                        // state.
                        if (s.charAt(0) >= 'A') {
                            if (event.isShiftPressed()) {
                                s = s.toUpperCase();
                            } else {
                                s = s.toLowerCase();
                            }
                        }
                    }

                    // Without Ctrl, the text is only recorded for snippets; any backspace or DEL
                    // trims one character from the buffer instead of adding to it.
                    if (!ctrlPressed && (event == null || !event.isCtrlPressed())) {
                        //track typed text for snippet suggestions
                        if (snippetsEnable) {
                            if (s.equals("\177") || s.equals("\b")) {
                                if (textBuffer.length() > 0)
                                    textBuffer.setLength(textBuffer.length() - 1);
                            } else {
                                textBuffer.append(s);
                            }

                            checkSnippets();
                        }
                    } else {
                        // Ctrl maps the lowercased first character onto 1 and up, so 'c' (99)
                        // becomes 3; characters below 'a', such as digits, are sent unchanged.
                        int s_code = s.toLowerCase().charAt(0);
                        if (s_code >= 'a') {
                            s_code = s_code - 'a' + 1;
                            s = "" + (char) s_code; //ctrl+letter -> control code
                        }
                    }

                    session.clientInput(s);
                }
            }
        });
    }

    private Cell getCellAt(int line, int column) {
        int pos = (line * terminal_width + column) * CELL_SIZE;

        return new Cell(
                new String(buffer, pos, 4, Charset.forName("UTF-8")).charAt(0), //4 bytes
                buffer[pos+4] & 0xFF, buffer[pos+5] & 0xFF, buffer[pos+6] & 0xFF);
    }

    /**
     * Integer division drops partial cells. For example, a 1080 x 1800 view with cursor_width 27
     * and a row pitch of 40 gives 40 columns and 45 rows, and a buffer of 40 * 45 * 7 bytes.
     */
    private void resize(int height, int width) {
        display.margin_top = display.text_height / 3;

        //new widows width of hardware characters in cursor_width size
        terminal_width = width / display.cursor_width;
        //get widows height of hardware characters in cursor_width size
        terminal_height = height / (display.text_height + display.margin_top);

        buffer = new byte[terminal_width * terminal_height * CELL_SIZE];

        if (session != null)
        {
            // Before the session is configured, it gets a maximum window size: the screen's longer
            // side divided by the minimum-size column width and row pitch, in both directions.
            if (!session.isTerminalWindowConfigured()) {
                int realWidth = Math.max(Utils.get_real_display_width(context), Utils.get_real_display_height(context));
                //with minimal text size
                Display display = new Display(context, MIN_TEXT_SIZE);
                int w = realWidth / display.cursor_width;
                int h = realWidth / (display.text_height + display.margin_top);

                //max window size for current phone display screen
                session.setMaxWindowSize(w, h);
            }

            // Reported on every resize, even if the counts have not changed.
            session.setWindowSize(terminal_width, terminal_height);
        }

        now_height = height;
        now_width = width;
    }

    private void updateTextSize(int newTextSize) {
        // Rebuilds the metrics and resizes at the same pixel size, so larger text gives fewer
        // columns and rows; the new size is then saved.
        display = new Display(context, newTextSize);
        resize(now_height, now_width);

        putTextSize(mSettings, newTextSize);
    }

    public void updateTextSize() {
        updateTextSize(getTextSize(mSettings));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clears to the colour index 0 first, so a view with no session still shows a blank
        // background.
        canvas.drawColor(Colors.getColor(0));

        if (session == null)
            return;

        int widthVar = super.getWidth();
        int heightVar = super.getHeight();

        // Catches size changes that did not pass through onMeasure; zero sizes during layout are
        // ignored.
        if (((widthVar != now_width) || (heightVar != now_height)) && (widthVar > 0) && (heightVar > 0)) {
            resize(heightVar, widthVar);
        }

        //for first showing
        if (!session.isTerminalWindowConfigured())
            resize(now_height, now_width);

        session.fillViewBuffer(buffer);
        Cell cell;

        Rect rectangle = drawBackgroundRect;

        //draw text in runs of cells with the same style
        int yDraw = (display.text_height + display.margin_top);
        for (int line = 0; line < terminal_height; line++)
        {
            for (int x = 0; x < terminal_width; x++)
            {
                cell = getCellAt(line, x);
                int startX = x;

                StringBuilder sb = drawTextBuilder;
                sb.setLength(0);
                sb.append(cell.text);
                boolean only_spaces_in_run = (cell.text == STD_SYMBOL);

                int merged_symbol_count = 1;
                // Only characters that pass isMonoCharacter join a run; any other character is
                // drawn alone at its own column.
                if (isMonoCharacter(cell.text))
                {
                    //skip other characters with similar styles
                    for (x++; x < terminal_width; x++)
                    {
                        Cell cell2 = getCellAt(line, x);
                        if (cell2.bkgColor != cell.bkgColor
                                || cell2.foreColor != cell.foreColor
                                || cell2.effect != cell.effect
                                || !isMonoCharacter(cell2.text))
                            break;

                        sb.append(cell2.text);
                        merged_symbol_count++;
                        only_spaces_in_run &= (cell2.text == STD_SYMBOL);
                        cell = cell2;
                    }

                    // Steps back because the loop stopped on the first cell that does not belong
                    // to the run, and the outer loop increments x again.
                    x--;
                }

                //fill background
                display.paint.setColor(Colors.getColor(cell.bkgColor));
                rectangle.left = startX * display.cursor_width;
                rectangle.right = rectangle.left + (merged_symbol_count * display.cursor_width);
                // The band runs from one row pitch above bottom down to bottom, so the margin
                // below the baseline also gets the background colour.
                rectangle.bottom = display.margin_top + yDraw;
                rectangle.top = rectangle.bottom - display.text_height - display.margin_top;

                canvas.drawRect(rectangle, display.paint);

                int effect = cell.effect;
                int rawColor = cell.foreColor;
                //draw symbol
                if (!Styles.isInvisible(effect) && !only_spaces_in_run)
                {
                    if (Styles.isInverse(effect))
                        rawColor = (~rawColor);//00000001 - 11111110

                    display.paint.setColor(Colors.getColor(rawColor));
                    display.paint.setFakeBoldText(Styles.isBold(effect));
                    display.paint.setUnderlineText(Styles.isUnderline(effect));
                    // Italic is drawn by skewing the glyphs; a skew of 0 clears it for the next
                    // run.
                    display.paint.setTextSkewX(Styles.isItalic(effect) ? -0.25f : 0);

                    canvas.drawText(sb.toString(), 0, sb.length(), startX * display.cursor_width, yDraw, display.paint);
                }
            }
            yDraw += (display.text_height + display.margin_top);
        }

        // The cursor is a filled rectangle drawn over the text. For example, with text_height 30
        // and margin 10, row 0 spans y = 10 to 45.
        if ((session != null) && session.isClientConnectedUI()) //draw cursor position
        {
            cursor.left = session.getCursorX() * display.cursor_width;
            cursor.right = cursor.left + display.cursor_width;
            cursor.bottom = (session.getCursorY() + 1) * (display.text_height + display.margin_top) + (display.margin_top >> 1);
            cursor.top = cursor.bottom - display.text_height - (display.margin_top >> 1);

            display.paint.setColor(Colors.getColor(-25));
            canvas.drawRect(cursor, display.paint);
        }
    }

    /**
     * Printable ASCII always qualifies; other characters qualify only if they are letters, digits,
     * letter numbers, math symbols or space separators.
     */
    private static boolean isMonoCharacter(char a) {
        if (a >= ' ' && a < 127)
            return true;

        int type = Character.getType(a);
        return (type == Character.UPPERCASE_LETTER
                || type == Character.LOWERCASE_LETTER
                || type == Character.TITLECASE_LETTER
                || type == Character.MODIFIER_LETTER
                || type == Character.OTHER_LETTER
                || type == Character.DECIMAL_DIGIT_NUMBER
                || type == Character.LETTER_NUMBER
                || type == Character.MATH_SYMBOL
                || type == Character.SPACE_SEPARATOR);
    }

    /**
     * Turns a fling into scrolling row by row. A Scroller animates a position that starts at 0,
     * and each run() calls scrollDown or scrollUp once per unit the position moved, then reposts
     * itself every 10 ms while more is true.
     */
    private class Flinger implements Runnable {
        private Scroller scroller;
        private int lastY;

        Flinger() {
            scroller = new Scroller(context);
        }

        public void fling(int lastScrolledY, float velocityX, float velocityY) {
            float koef = 0.75f;

            // Caps the travel at three screens of rows, scaled by drag length. For example,
            // now_height 1800 and text_height 30 give 180; a 600 px drag divides it by 1800 / 600
            // = 3, so maxY is 60. The max(1, ...) guards prevent division by zero.
            int maxY = ((now_height / display.text_height) * 3) / Math.max(
                    1, ((now_height / Math.max(1, Math.min(lastScrolledY, now_height)))));

            velocityX *= koef;
            velocityY *= koef;

            // Velocities are negated, so an upward swipe (negative velocityY) moves the position
            // down and calls scrollDown, the same direction as onScroll.
            scroller.fling(0, 0, (int) -velocityX, (int) -velocityY, 0, 0, -maxY, maxY);

            lastY = 0;
            TerminalView.this.post(this);
        }

        public void stop() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (session == null)
                return;

            if (scroller.isFinished())
                return;

            boolean more = scroller.computeScrollOffset();
            int fy = scroller.getCurrY();

            while (lastY < fy) {
                // more turns false as soon as the Scroller finishes or any scroll call returns
                // false.
                more &= session.scrollDown();
                lastY++;
            }

            while (lastY > fy) {
                more &= session.scrollUp();
                lastY--;

            }

            TerminalView.this.invalidate();

            if (more)
                TerminalView.this.postDelayed(this, 10);
        }
    }

    private void sendMouseEventCode(MotionEvent e, int button_code) {
        if (session == null)
            return;

        // Cell coordinates are 1-based; for example, x = 100 px with cursor_width 27 gives column
        // 4.
        final int x = (int) (e.getX() / display.cursor_width) + 1;
        final int y = (int) (e.getY() / (display.text_height + display.margin_top)) + 1;
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session.isClientConnected())
                {
                    boolean out_of_range = false;
                    // Coordinates above 223 are dropped because 223 + 32 = 255 is the largest
                    // value one byte can carry.
                    if ((x < 1) || (y < 1) || (x > terminal_width) || (y > terminal_height) || (x > 223) || (y > 223))
                        out_of_range = true;

                    if (button_code >= 0 && button_code <= 223 && !out_of_range) {
                        // ESC [ M mouse report: the button code, column and row are each offset by
                        // 32 into a single byte.
                        byte[] data = {
                                (byte) 0x1b,
                                (byte) '[',
                                (byte) 'M',
                                (byte) (button_code + 32),
                                (byte) (x + 32),
                                (byte) (y + 32)
                        };

                        session.clientInput(data, data.length);
                    }
                }
            }
        });
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (onLongClickListener != null)
            onLongClickListener.onLongClick();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The click listener runs first; if a mouse button is selected, the tap is then sent to
        // the host and the keyboard is not shown.
        if (onClickListener != null)
            onClickListener.onClick();

        if(buttonLeftPressed) {
            // A tap is sent as a press (0 left, 1 middle, 2 right) followed by code 3, the release
            // code in this report format.
            sendMouseEventCode(e, 0);
            sendMouseEventCode(e, 3);
            return false;
        }

        if(buttonRightPressed) {
            sendMouseEventCode(e, 2);
            sendMouseEventCode(e, 3);
            return false;
        }

        if(buttonMiddlePressed) {
            sendMouseEventCode(e, 1);
            sendMouseEventCode(e, 3);
            return false;
        }

        show_keyboard();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onDown(MotionEvent e) {
        // Any touch stops a running fling and sets the reference point for the next scroll.
        flinger.stop();
        oldY = e.getY();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (session == null)
            return true;

        // Scrolls one line each time the finger moves more than one text height; oldY then moves
        // to the current point, so each move event scrolls at most one line.
        if (Math.abs(oldY - e2.getY()) > display.text_height)
        {
            if (oldY > e2.getY())
                session.scrollDown();
            else
                session.scrollUp();

            oldY = e2.getY();
            invalidate();
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float threshold = 2000.0f;
        // Only fast vertical flings (over 2000 px/s) start the Flinger; the drag distance between
        // the two events limits how far it goes.
        if (Math.abs(velocityY) > threshold) //minimal flinger speed
        {
            flinger.fling((int) Math.abs(e1.getY() - e2.getY()), velocityX, velocityY);
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        return true;
    }

    @Override
    public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int heightVar = MeasureSpec.getSize(heightMeasureSpec);
        int widthVar = MeasureSpec.getSize(widthMeasureSpec);

        //if screen height significantly changed on previous window size state
        if (now_height != 0)
        {
            // Treats a height gain of more than 100 dp as the soft keyboard closing.
            if ((Math.abs(now_height - heightVar) > Utils.dp_to_px(context, 100)) && (now_height - heightVar < 0))
                if (listener != null) listener.onKbdHide();
        }

        // Resizes on every measure pass, so the grid follows keyboard-driven window changes before
        // the next draw.
        resize(heightVar, widthVar);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setKbdListener(softKbdListener listener) {
        this.listener = listener;
    }

    public void setOnLongClickListener(TerminalView.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public void setOnClickListener(TerminalView.OnClickListener listener) {
        onClickListener = listener;
    }
}
