/*
 * Turns finger movement into a stream of ints for a consumer thread. Touch events add values to a
 * static queue, and the static method next blocks until a value is available. The list and the
 * progress flag are guarded by lock and are static, so a consumer can call next or clear without
 * holding this fragment. Each time a consumer takes a value it sets progress. The next touch event
 * that adds values then reveals one more character of picture. After the last character, the
 * prompt text returns and the picture starts again.
 */
package com.zalneto.keymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.R;

import java.util.LinkedList;

public class FragmentKeyManagerEntropyCollect extends FragmentTemplate
{
    /**
     * This string is revealed one character per progress step, and its newlines break it into rows
     * on the TextView.
     */
    private static final String picture=
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u281b\u281b\u281b\u281b\u281b\u281b\u281b\u281b\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u28f6\u28f6\u28f6\u28f6\u28f6\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u281b\u281b\u281b\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u287f\u283f\u2800\u2800\u2800\u2800\u283f\u28bf\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u285f\u2809\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2809\u28bb\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u284f\u2800\u2800\u2800\u2880\u28f4\u28f6\u28f6\u28e6\u2840\u2800\u2800\u2800\u28b9\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u28b0\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2846\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2800\u2800\u2800\u2839\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u2807\u2800\u2800\u2800\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28c7\u2800\u2800\u2800\u2808\u283b\u283f\u283f\u281f\u2801\u2800\u2800\u2800\u28f8\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28e7\u28c0\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u2800\u28c0\u28fc\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\n" +
            "\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28f7\u28f6\u28e4\u28e4\u28e4\u28e4\u28f6\u28fe\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff\u28ff";
    /**
     * This is the index of the next picture character to append. Zero means a new pass is
     * starting.
     */
    private int pictureIndex=0;
    private TextView view;
    /**
     * This queue is filled on the UI thread by add and drained in FIFO order by next.
     */
    private static LinkedList<Integer> list=new LinkedList<>();
    /**
     * These hold the last recorded scaled coordinates, used to skip movement where either
     * coordinate did not change.
     */
    private int xOld=0,
                yOld=0;
    private static Object lock=new Object();
    /**
     * next sets this flag and displayProgress clears it, so one touch event advances the picture
     * by at most one character, however many values were taken.
     */
    private static boolean progress=false;

    /**
     * This method waits on lock while the queue is empty. An InterruptedException is swallowed and
     * the wait resumes, so interrupting the caller does not end it.
     */
    public static int next()
    {
        synchronized (lock)
        {
            while(list.isEmpty())
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e) {}
            progress=true;
            return list.removeFirst();
        }
    }
    /**
     * Only queued values are discarded; the progress flag and pictureIndex keep their state.
     */
    public static void clear()
    {
        synchronized (lock)
        {
            list.clear();
        }
    }
    /**
     * Each value added wakes one waiting consumer.
     */
    private static void add(int v)
    {
        synchronized (lock)
        {
            list.add(v);
            lock.notify();
        }
    }

    private void displayProgress()
    {
        synchronized (lock)
        {
            if(progress)
            {
                if (pictureIndex < picture.length())
                {
                    // The first character of a pass replaces the prompt text, which is still in
                    // the view.
                    if (pictureIndex == 0 && !view.getText().toString().isEmpty())
                        view.setText("");
                    view.append(String.valueOf(picture.charAt(pictureIndex)));
                    pictureIndex++;
                } else
                {
                    // Past the last character, the prompt is restored and the index reset, so the
                    // next step starts a fresh pass.
                    pictureIndex = 0;
                    view.setText(R.string.label_entropy_collect_move_your_finger);
                }
                progress = false;
            }
        }
    }

    private void addCoord(float x, float y)
    {
        // Scaling by 10 keeps one decimal of the coordinate; for example, x=12.34 gives 123.
        int xScreen=(int)(x*10);
        int yScreen=(int)(y*10);


        // Both coordinates must differ from the last recorded point, so a purely horizontal or
        // vertical move adds nothing.
        if(xOld!=xScreen && yOld!=yScreen)
        {
            // Two ints are queued, each packing one coordinate into the upper 16 bits and the
            // other into the lower 16. For xScreen=123 and yScreen=45, the values are (123<<16)|45
            // = 8060973 and (45<<16)|123 = 2949243. A lower value of 65536 or more, or a negative
            // one, spills into the upper bits.
            add((xScreen<<16)|yScreen);
            add((yScreen<<16)|xScreen);
            displayProgress();
            xOld=xScreen;
            yOld=yScreen;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity=getActivity();
        setTitle(getResources().getString(R.string.label_collect_entropy));
        setSoftBackEnabled(false);
        // A single TextView built in code serves as both the touch surface and the progress
        // display.
        view=new TextView(activity);
        view.setText(R.string.label_entropy_collect_move_your_finger);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    // ACTION_DOWN and ACTION_MOVE both record the point, and ACTION_UP adds
                    // nothing.
                    case MotionEvent.ACTION_DOWN:
                    {
                        addCoord(event.getX(),event.getY());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        addCoord(event.getX(),event.getY());
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        break;
                    }
                }
                // Returning true consumes the event, so the later ACTION_MOVE events of the same
                // gesture keep arriving here.
                return true;
            }
        });
        return view;
    }
}
