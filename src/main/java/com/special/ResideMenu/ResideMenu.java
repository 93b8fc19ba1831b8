/*
 * Wraps the activity's view tree so that the menu panel lies underneath and the content sits on
 * top. attachToActivity must run once after the activity has set its content, because it moves the
 * decor view's first child into contentHolder. openMenu scales the content about its left edge and
 * slides it right to expose the panel; closeMenu undoes both, and each reports to the
 * OnMenuListener. dispatchTouchEvent picks one of four modes at each touch-down, and the rest of
 * the gesture follows that mode.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarilin.pianofnafherato.xabimra.R;
import com.drarilin.pianofnafherato.xabimra.callback.CountListener;

/**
 * The app's side menu: wraps the activity content, which shrinks and slides right to uncover the
 * menu entries behind it.
 */
public class ResideMenu extends FrameLayout {

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    /**
     * Touch modes, chosen at ACTION_DOWN: PASS hands events on, EDGE watches for an opening swipe,
     * SWALLOW eats the rest of a gesture that opened the menu, and CLOSE_ON_UP eats a gesture on
     * the open content and closes the menu on lift.
     */
    private static final int PASS = 0, EDGE = 1, SWALLOW = 2, CLOSE_ON_UP = 3;

    private final ScrollView menuPanel;
    private final LinearLayout itemsView;
    private final FrameLayout contentHolder;
    private final float density;
    private OnMenuListener menuListener;
    private CountListener itemClickListener;
    private float scaleValue = 0.8f, downX, downY;
    private boolean opened, disabled;
    private int touchMode = PASS;

    public ResideMenu(Activity activity) {
        super(activity);
        density = getResources().getDisplayMetrics().density;

        menuPanel = new ScrollView(activity);
        menuPanel.setVisibility(GONE);
        itemsView = new LinearLayout(activity);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        itemsView.setGravity(Gravity.CENTER_VERTICAL);
        itemsView.setPadding(dp(24), dp(64), 0, dp(24));
        menuPanel.addView(itemsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuPanel.setFillViewport(true);
        addView(menuPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ColorStateList textColors = new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{getResources().getColor(R.color.menu_text_selected), getResources().getColor(R.color.menu_text)});
        // One selectable entry per string in the menu array; a tap marks the entry selected, which
        // switches its text colour, and reports its position to the count listener.
        String[] titles = getResources().getStringArray(R.array.menu_items);
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView item = new TextView(activity);
            item.setText(titles[i]);
            item.setTextColor(textColors);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            item.setPadding(dp(16), dp(12), dp(16), dp(12));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(position);
                    if (itemClickListener != null)
                        itemClickListener.onCountChanged(position);
                }
            });
            itemsView.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        contentHolder = new FrameLayout(activity);
        // Gives the content the window background so it stays opaque above the menu panel when it
        // is shrunk.
        TypedArray windowBackground = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        contentHolder.setBackground(windowBackground.getDrawable(0));
        windowBackground.recycle();
        // Scaling about x = 0 keeps the content's left edge in place; the vertical pivot is set at
        // open time from the current height.
        contentHolder.setPivotX(0);
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        return Math.round(value * density);
    }

    public void setBackground(int drawableRes) {
        menuPanel.setBackgroundResource(drawableRes);
    }

    /**
     * Moves the activity's root view into this menu and puts the menu in its place in the decor
     * view.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View root = decor.getChildAt(0);
        // The root must leave the decor before it can be added to contentHolder, since a view has
        // only one parent; the menu then takes index 0 in the decor.
        decor.removeView(root);
        contentHolder.addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    public void setScaleValue(float scale) {
        scaleValue = scale;
    }

    public void setDisable(boolean disable) {
        disabled = disable;
    }

    public void setOnMenuItemClick(CountListener listener) {
        itemClickListener = listener;
    }

    public void selectItem(int position) {
        for (int i = 0; i < itemsView.getChildCount(); i++)
            itemsView.getChildAt(i).setSelected(i == position);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openMenu() {
        // Does nothing when the menu is already open or disabled, so the listener hears each
        // opening only once.
        if (opened || disabled)
            return;
        opened = true;
        menuPanel.setVisibility(VISIBLE);
        // With scale 0.8 on a screen 1080 px wide, the content shrinks to 80% about its
        // left-centre and shifts 648 px right.
        contentHolder.setPivotY(getHeight() / 2f);
        contentHolder.setScaleX(scaleValue);
        contentHolder.setScaleY(scaleValue);
        contentHolder.setTranslationX(getResources().getDisplayMetrics().widthPixels * 0.6f);
        if (menuListener != null)
            menuListener.openMenu();
    }

    public void closeMenu() {
        if (!opened)
            return;
        opened = false;
        contentHolder.setScaleX(1f);
        contentHolder.setScaleY(1f);
        contentHolder.setTranslationX(0);
        menuPanel.setVisibility(GONE);
        if (menuListener != null)
            menuListener.closeMenu();
    }

    /**
     * While open, a gesture that starts on the shrunken content is kept from it and a lift closes
     * the menu. While closed, a horizontal swipe right from the left edge opens the menu.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            if (opened) {
                Rect content = new Rect();
                contentHolder.getHitRect(content);
                // While the menu is open, a press on the visible content closes the menu on lift,
                // and a press on the menu itself goes to the items.
                touchMode = content.contains((int) downX, (int) downY) ? CLOSE_ON_UP : PASS;
            } else {
                // While the menu is closed and enabled, only presses within 30 dp of the left edge
                // can become an opening swipe; at xhdpi that is 60 px.
                touchMode = !disabled && downX < dp(30) ? EDGE : PASS;
            }
        }
        if (touchMode == SWALLOW || touchMode == CLOSE_ON_UP) {
            if (action == MotionEvent.ACTION_UP && touchMode == CLOSE_ON_UP)
                closeMenu();
            return true;
        }
        float dx = ev.getX() - downX;
        // Opens once the finger has moved more than 50 dp right and further right than it has
        // moved vertically.
        if (touchMode == EDGE && action == MotionEvent.ACTION_MOVE && dx > dp(50) && dx > Math.abs(ev.getY() - downY)) {
            // A copy of the event, turned into ACTION_CANCEL, tells the children to drop the
            // gesture they had started.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            touchMode = SWALLOW;
            openMenu();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
