/*
 * Lets the user place up to four animations of one widget, chosen by widget id, on a grid of 5
 * rows by 4 columns, each animation taking a 1x1, 2x2 or 3x3 block. Placement is kept in the
 * private "app_prefs" SharedPreferences under keys ending in the widget suffix. fieldsOccupation
 * names the owner of each of the 20 cells, and refreshFields rebuilds it from those keys after
 * every change. A button opens a dialog: touching a placed animation makes it active, dragging
 * moves it a cell at a time through tryMoving and the confirmMove methods, and the size buttons
 * call setAnimationSize, which tries shifted blocks before failing with a tone. Each accepted
 * change is written to prefs, the grid is redrawn and MainActivity restarts the animations, while
 * split bitmaps live only from dialog build to onDismiss.
 */
package com.cydaren.livewidget;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kovacnicaCmsLibrary.CMSMain;

/**
 * The fragment is the selection dialog's dismiss listener, so onDismiss frees the split bitmaps
 * and the dialog's views, and the next tap on the adjust button builds everything again.
 */
public class SizeAndPositionFragment extends Fragment implements DialogInterface.OnDismissListener {
    public static final String LOG_TAG = "SizeAndPositionFragment";

    /**
     * Direction codes for tryMoving and for the lookup tables in confirmMove2x2 and
     * confirmMove3x3. A direction of 0, passed on ACTION_UP, matches none of them and makes those
     * methods re-check the current block where it stands.
     */
    public static final int MOVE_LEFT = 1;
    public static final int MOVE_UP = 2;
    public static final int MOVE_RIGHT = 3;
    public static final int MOVE_DOWN = 4;

    /**
     * ERROR_POSITION_OUT_OF_AREA equals the -1 that findElemPosInOtherArray returns when a cell
     * starts no block of the wanted size. Only ERROR_POSITION_NOT_VACANT, for a block overlapping
     * another animation, makes setAnimationSize paint the red and green warning area.
     */
    public static final int ERROR_POSITION_OUT_OF_AREA = -1;
    public static final int ERROR_POSITION_NOT_VACANT = -2;
    
    // Fragment parameters
    int currWidgetId;
    /**
     * Appended to every per-widget preference key; e.g. widget 42 gives "_42" and the key
     * "Animation_1_Position_42".
     */
    String currWidgetIdSuffix;

    /**
     * Shared by every writer in this class; each one takes a fresh prefs.edit() and applies it
     * before returning, so no batch stays pending between calls.
     */
    SharedPreferences.Editor editor;
    /**
     * Assigned in onCreateView. Positions, sizes and clip choices are read from it each time they
     * are needed, so a value applied by one step is seen by the next.
     */
    SharedPreferences prefs;

    View rootView;
    /**
     * Non-null only while a dialog exists: activateSizeAndPositionSelectionDialog builds one only
     * when this is null, and onDismiss sets it back to null.
     */
    AlertDialog sizeAndPositionSelectionDialog;
    /**
     * The dialog's inflated grid and size buttons; every draw looks its views up here. onDismiss
     * nulls it, and the delayed refresh in setAnimationSize checks for that before drawing.
     */
    LinearLayout fieldsMap;
    
    // Drawables for selection dialog
    BitmapDrawable[] drwInactive_1x1_parts, drwInactive_2x2_parts, drwInactive_3x3_parts;
    /**
     * Each of these arrays holds N*N pieces of one image for an NxN block, in row-major order, as
     * cut by createBitmapParts; the inactive pieces come from select_white.
     */
    BitmapDrawable[] drwActive_1x1_parts, drwActive_2x2_parts, drwActive_3x3_parts; // this one is just green select (but divided into parts)
    /**
     * Indexed [clip][piece], one row per entry in MainActivity.animation_ClipsResIds, so the saved
     * SelectedClip value picks the row.
     */
    BitmapDrawable[][] drw_1x1_parts, drw_2x2_parts, drw_3x3_parts;
    /**
     * Set by selectDrwArrays just before fillFieldsVisuals reads them; they point into the arrays
     * above rather than holding pieces of their own.
     */
    BitmapDrawable[] currentBgDrw, currentDrw;
    /**
     * White is the empty-cell background. Red marks cells of the active animation that another
     * animation owns, and together with green it paints the warning area in
     * fillFieldsVisualsWhenAlert.
     */
    Drawable drwSelectWhite, drwSelectGreen, drwSelectRed, drwTransparent;

    /**
     * View ids of the 20 cells in row-major order, so index = row*4 + column; e.g. index 6 is
     * field_2_3. Every occupancy index and "small field position" in this class uses this
     * numbering.
     */
    int[] allSmallFields;
    /**
     * The saved position of a 2x2 animation indexes this array, and the id found there is that
     * block's top-left cell. The order is not row-major, so MEDIUM_START_FIELDS and the 2x2 moving
     * tables depend on it.
     */
    int[] allMediumFields;
    /**
     * Saved positions of 3x3 animations index this array. The six top-left cells 0, 1, 4, 5, 8 and
     * 9 are the only ones from which a 3x3 block fits in 4 columns and 5 rows.
     */
    int[] allLargeFields;
    
    /**
     * Copy of the "Animation_N_Enabled" flags at index N-1, true when unset. Apart from the active
     * animation, refreshFields draws only the animations flagged here.
     */
    boolean[] isAnimationEnabled;
    /**
     * The one animation, 1 to 4, that drags and size buttons change and that is drawn in green;
     * isFieldVacant also treats its cells as free.
     */
    int activeAnimation = 1; // "1" is animation_1 etc.
    /**
     * Owner of each of the 20 cells, indexed like allSmallFields: 0 means free, 1 to 4 the
     * animation covering it. Where blocks overlap, the block occupied last wins.
     */
    public int[] fieldsOccupation;

    // Data for moving across layout while animation settings
    float moveStartX, moveStartY;
    /**
     * Size of the touched cell, the step by which the finger's offset from its starting cell is
     * counted.
     */
    float moveViewWidth, moveViewHeight;
    /**
     * How many cells right and down the finger is from the touched cell, negative for left and up.
     * They follow the finger whether or not the animation could move.
     */
    int timesMovedRight, timesMovedDown;
    /**
     * Set on ACTION_DOWN only when the touched cell is occupied; otherwise the rest of the gesture
     * moves nothing.
     */
    boolean isClickInsideField;

    /**
     * Map a medium position to the medium position one cell over, or -1 where the block would
     * leave the grid; e.g. movingRight2x2[0] is 8 because the block at cell 0 moves to cell 1,
     * which is medium position 8.
     */
    int[] movingLeft2x2, movingRight2x2, movingUp2x2, movingDown2x2; // here "2x2" is for medium fields
    /**
     * The same for large positions, where index = startRow*2 + startColumn over 3 rows by 2
     * columns of start cells. Left and right therefore flip the column, and up and down change the
     * index by 2.
     */
    int[] movingLeft3x3, movingRight3x3, movingUp3x3, movingDown3x3; // here "3x3" is for large fields 

    /**
     * The small field where each medium (2x2) and large (3x3) position starts, in the order of
     * allMediumFields and allLargeFields; kept here too for a fragment with no view, such as the
     * one that places a newly enabled animation. Any edit to those orders must be mirrored here.
     */
    static final int[] MEDIUM_START_FIELDS = { 0, 2, 8, 10, 4, 6, 12, 14, 1, 9, 5, 13 };
    /**
     * Example: large position 3 starts at cell 5 (field_2_2) and, as a 3x3, covers cells 5 to 7, 9
     * to 11 and 13 to 15.
     */
    static final int[] LARGE_START_FIELDS = { 0, 1, 4, 5, 8, 9 };

    /**
     * Turns a saved position into its top-left cell index; e.g. size 2, position 7 gives cell 14.
     * Sizes other than 2 and 3 return the position unchanged, which is right for size 1.
     */
    private static int startField(int size, int position) {
        return size == 2 ? MEDIUM_START_FIELDS[position] : size == 3 ? LARGE_START_FIELDS[position] : position;
    }

    
    
    /**
     * The widget id travels in the arguments bundle under "WidgetIdKey", where onCreateView reads
     * it back.
     */
    public static final SizeAndPositionFragment newInstance(int widgetId) {
        SizeAndPositionFragment fragment = new SizeAndPositionFragment();
        Bundle args = new Bundle();
        args.putInt("WidgetIdKey", widgetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the arguments bundle set by newInstance.
        currWidgetId = getArguments().getInt("WidgetIdKey");
        currWidgetIdSuffix = "_"+String.valueOf(currWidgetId);
        
        // Sized for the 20 cells of the grid; the selection dialog rebuilds its contents on every
        // refresh.
        fieldsOccupation = new int[20];
        clearFieldsOccupation();

        // Row-major: row r and column c (both from 1) land at index (r-1)*4 + (c-1).
        allSmallFields = new int[20];
        allSmallFields[0] = (R.id.field_1_1);
        allSmallFields[1] = (R.id.field_1_2);
        allSmallFields[2] = (R.id.field_1_3);
        allSmallFields[3] = (R.id.field_1_4);
        allSmallFields[4] = (R.id.field_2_1);
        allSmallFields[5] = (R.id.field_2_2);
        allSmallFields[6] = (R.id.field_2_3);
        allSmallFields[7] = (R.id.field_2_4);
        allSmallFields[8] = (R.id.field_3_1);
        allSmallFields[9] = (R.id.field_3_2);
        allSmallFields[10] = (R.id.field_3_3);
        allSmallFields[11] = (R.id.field_3_4);
        allSmallFields[12] = (R.id.field_4_1);
        allSmallFields[13] = (R.id.field_4_2);
        allSmallFields[14] = (R.id.field_4_3);
        allSmallFields[15] = (R.id.field_4_4);
        allSmallFields[16] = (R.id.field_5_1);
        allSmallFields[17] = (R.id.field_5_2);
        allSmallFields[18] = (R.id.field_5_3);
        allSmallFields[19] = (R.id.field_5_4);
        
        // Index here is the saved 2x2 position, with top-left cells 0, 2, 8, 10, then 4, 6, 12,
        // 14, then 1, 9, 5, 13.
        allMediumFields = new int[12];
        allMediumFields[0] = (R.id.field_1_1);
        allMediumFields[1] = (R.id.field_1_3);
        allMediumFields[2] = (R.id.field_3_1);
        allMediumFields[3] = (R.id.field_3_3);
        allMediumFields[4] = (R.id.field_2_1);
        allMediumFields[5] = (R.id.field_2_3);
        allMediumFields[6] = (R.id.field_4_1);
        allMediumFields[7] = (R.id.field_4_3);
        allMediumFields[8] = (R.id.field_1_2);
        allMediumFields[9] = (R.id.field_3_2);
        allMediumFields[10] = (R.id.field_2_2);
        allMediumFields[11] = (R.id.field_4_2);

        // Index = startRow*2 + startColumn, so the start cells are 0, 1, 4, 5, 8 and 9.
        allLargeFields = new int[6];
        allLargeFields[0] = (R.id.field_1_1);
        allLargeFields[1] = (R.id.field_1_2);
        allLargeFields[2] = (R.id.field_2_1);
        allLargeFields[3] = (R.id.field_2_2);
        allLargeFields[4] = (R.id.field_3_1);
        allLargeFields[5] = (R.id.field_3_2);

        movingLeft2x2 = new int[12];
        movingRight2x2 = new int[12];
        movingUp2x2 = new int[12];
        movingDown2x2 = new int[12];
        
        // Left neighbours. Positions in column 0 (0, 2, 4, 6) give -1; e.g. position 3 starts at
        // cell 10 and moves to cell 9, which is medium position 9.
        movingLeft2x2[0] = -1;
        movingLeft2x2[1] = 8;
        movingLeft2x2[2] = -1;
        movingLeft2x2[3] = 9;
        movingLeft2x2[4] = -1;
        movingLeft2x2[5] = 10;
        movingLeft2x2[6] = -1;
        movingLeft2x2[7] = 11;
        movingLeft2x2[8] = 0;
        movingLeft2x2[9] = 2;
        movingLeft2x2[10] = 4;
        movingLeft2x2[11] = 6;
        
        // Right neighbours. Blocks already touching column 3 (1, 3, 5, 7) give -1; e.g. position 9
        // at cell 9 moves to cell 10, which is medium position 3.
        movingRight2x2[0] = 8;
        movingRight2x2[1] = -1;
        movingRight2x2[2] = 9;
        movingRight2x2[3] = -1;
        movingRight2x2[4] = 10;
        movingRight2x2[5] = -1;
        movingRight2x2[6] = 11;
        movingRight2x2[7] = -1;
        movingRight2x2[8] = 1;
        movingRight2x2[9] = 3;
        movingRight2x2[10] = 5;
        movingRight2x2[11] = 7;
        
        // Up neighbours. Blocks in row 0 (0, 1, 8) give -1; e.g. position 10 at cell 5 moves to
        // cell 1, which is medium position 8.
        movingUp2x2[0] = -1;
        movingUp2x2[1] = -1;
        movingUp2x2[2] = 4;
        movingUp2x2[3] = 5;
        movingUp2x2[4] = 0;
        movingUp2x2[5] = 1;
        movingUp2x2[6] = 2;
        movingUp2x2[7] = 3;
        movingUp2x2[8] = -1;
        movingUp2x2[9] = 10;
        movingUp2x2[10] = 8;
        movingUp2x2[11] = 9;
        
        // Down neighbours. Blocks already covering row 4, starting at cells 12, 14 and 13
        // (positions 6, 7, 11), give -1; e.g. position 4 at cell 4 moves to cell 8, which is
        // medium position 2.
        movingDown2x2[0] = 4;
        movingDown2x2[1] = 5;
        movingDown2x2[2] = 6;
        movingDown2x2[3] = 7;
        movingDown2x2[4] = 2;
        movingDown2x2[5] = 3;
        movingDown2x2[6] = -1;
        movingDown2x2[7] = -1;
        movingDown2x2[8] = 10;
        movingDown2x2[9] = 11;
        movingDown2x2[10] = 9;
        movingDown2x2[11] = -1;
        
        movingLeft3x3 = new int[6];
        movingRight3x3 = new int[6];
        movingUp3x3 = new int[6];
        movingDown3x3 = new int[6];
        
        // Column 0 positions (0, 2, 4) have no left neighbour; the others step back to index-1.
        movingLeft3x3[0] = -1;
        movingLeft3x3[1] = 0;
        movingLeft3x3[2] = -1;
        movingLeft3x3[3] = 2;
        movingLeft3x3[4] = -1;
        movingLeft3x3[5] = 4;
        
        // Column 1 positions (1, 3, 5) have no right neighbour; the others step to index+1.
        movingRight3x3[0] = 1;
        movingRight3x3[1] = -1;
        movingRight3x3[2] = 3;
        movingRight3x3[3] = -1;
        movingRight3x3[4] = 5;
        movingRight3x3[5] = -1;
        
        // Row 0 positions have no upper neighbour; the others go to index-2.
        movingUp3x3[0] = -1;
        movingUp3x3[1] = -1;
        movingUp3x3[2] = 0;
        movingUp3x3[3] = 1;
        movingUp3x3[4] = 2;
        movingUp3x3[5] = 3;
        
        // Row 2 positions, at cells 8 and 9, already reach row 4 and cannot go down.
        movingDown3x3[0] = 2;
        movingDown3x3[1] = 3;
        movingDown3x3[2] = 4;
        movingDown3x3[3] = 5;
        movingDown3x3[4] = -1;
        movingDown3x3[5] = -1;
        
        // Placeholder until setActiveAnimation reloads the flags from prefs on the first tap of
        // the adjust button.
        isAnimationEnabled = new boolean[4];
        isAnimationEnabled[0] = true;
        isAnimationEnabled[1] = true;
        isAnimationEnabled[2] = true;
        isAnimationEnabled[3] = true;

        // Init widget settings
        prefs = getActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        rootView = inflater.inflate(R.layout.fragment_size_and_position, container, false);
        
        // Each tap re-reads the enabled flags first, so the dialog opens only when at least one
        // animation is enabled, with an enabled one active.
        rootView.findViewById(R.id.adjust_size_and_position_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAnyAnimEnabled = setActiveAnimation(currWidgetIdSuffix);
                if (isAnyAnimEnabled) {
                    activateSizeAndPositionSelectionDialog();
                } else {
                    showEnableAnimationAlert();
                }
            }
        });
        
        return rootView;
    }

    private void showEnableAnimationAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getActivity().getResources().getString(R.string.alert_enable_animation_title));
        alert.setMessage(getActivity().getResources().getString(R.string.alert_enable_animation_message));
    
        // The OK button has no action of its own; tapping it only closes the alert.
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        alert.setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    
    /**
     * Marks all 20 cells free; callers then re-occupy them from prefs.
     */
    private void clearFieldsOccupation() {
        for (int i=0; i<fieldsOccupation.length; i++) {
            fieldsOccupation[i] = 0;
        }
    }

    /**
     * Set active animation for editing. For an active animation return true, if no animation is enabled return false.
     */
    private boolean setActiveAnimation(String widgetIdSuffix) {
        // Keeps activeAnimation when it is still enabled; otherwise picks the lowest-numbered
        // enabled one, e.g. flags {false, true, true, false} with animation 1 active give 2.
        // Returns false, leaving activeAnimation unchanged, when all four are disabled.
        boolean result = false;
        
        // Unset flags count as enabled. activeAnimation is always 1 to 4 here, so
        // activeAnimation-1 stays inside this four-element array.
        isAnimationEnabled[0] = prefs.getBoolean("Animation_1_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[1] = prefs.getBoolean("Animation_2_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[2] = prefs.getBoolean("Animation_3_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[3] = prefs.getBoolean("Animation_4_Enabled" + widgetIdSuffix, true);
        
        // If last chosen active animation is no more enabled - make new choice for active.
        if (isAnimationEnabled[activeAnimation-1] == false) {
            if (isAnimationEnabled[0] == true) activeAnimation = 1;
            else if (isAnimationEnabled[1] == true) activeAnimation = 2;
            else if (isAnimationEnabled[2] == true) activeAnimation = 3;
            else if (isAnimationEnabled[3] == true) activeAnimation = 4;
            else return result;
        }
        return true;
    }

    /**
     * clear all the positions and sizes of disabled animations, in order to 
     * set new ones when enabling again
     */
    private void clearDisabledAnimationsPositionsAndSizes(String widgetIdSuffix) {
        // Reads the flags with the same default of true, so an animation that was never switched
        // off keeps its saved block.
        isAnimationEnabled[0] = prefs.getBoolean("Animation_1_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[1] = prefs.getBoolean("Animation_2_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[2] = prefs.getBoolean("Animation_3_Enabled" + widgetIdSuffix, true);
        isAnimationEnabled[3] = prefs.getBoolean("Animation_4_Enabled" + widgetIdSuffix, true);
        
        // All removals go into one editor and are applied together. A re-enabled animation then
        // has no position key, and setNewPositionsForNewEnabledAnimations places it again as a
        // 1x1.
        editor = prefs.edit();
        if (isAnimationEnabled[0] == false) {
            editor.remove("Animation_1_Position" + widgetIdSuffix);
            editor.remove("Animation_1_Size" + widgetIdSuffix);
        }
        if (isAnimationEnabled[1] == false) {
            editor.remove("Animation_2_Position" + widgetIdSuffix);
            editor.remove("Animation_2_Size" + widgetIdSuffix);
        }
        if (isAnimationEnabled[2] == false) {
            editor.remove("Animation_3_Position" + widgetIdSuffix);
            editor.remove("Animation_3_Size" + widgetIdSuffix);
        }
        if (isAnimationEnabled[3] == false) {
            editor.remove("Animation_4_Position" + widgetIdSuffix);
            editor.remove("Animation_4_Size" + widgetIdSuffix);
        }
        editor.apply();
    }
    
    /**
     * Set new positions for newly enabled animations
     * @param widgetIdSuffix
     */
    public void setNewPositionsForNewEnabledAnimations(String widgetIdSuffix) {
        // Works in two passes. First every enabled animation with a saved position claims its
        // cells; then each enabled one without a position takes the first free cell found from its
        // own start cell. Running the first pass first keeps a new animation off existing blocks.
        clearFieldsOccupation();

        boolean animation1_enabled = prefs.getBoolean("Animation_1_Enabled" + widgetIdSuffix, true);
        boolean animation2_enabled = prefs.getBoolean("Animation_2_Enabled" + widgetIdSuffix, true);
        boolean animation3_enabled = prefs.getBoolean("Animation_3_Enabled" + widgetIdSuffix, true);
        boolean animation4_enabled = prefs.getBoolean("Animation_4_Enabled" + widgetIdSuffix, true);

        boolean animation1_hasPosition = prefs.contains("Animation_1_Position" + widgetIdSuffix);
        boolean animation2_hasPosition = prefs.contains("Animation_2_Position" + widgetIdSuffix);
        boolean animation3_hasPosition = prefs.contains("Animation_3_Position" + widgetIdSuffix);
        boolean animation4_hasPosition = prefs.contains("Animation_4_Position" + widgetIdSuffix);

        //
        // First occupy fields (for every animation that has preferences) and then try to find 
        // a new free position for a newly enabled animation
        //
        int size, position;
        // Saved positions index the array for their size, so startField converts them to a
        // top-left cell before occupyFields marks the block.
        if (animation1_enabled && animation1_hasPosition) {
            size = prefs.getInt("Animation_1_Size" + widgetIdSuffix, 1);
            position = prefs.getInt("Animation_1_Position" + widgetIdSuffix, 1);
            occupyFields(size, startField(size, position), 1);
        }
        if (animation2_enabled && animation2_hasPosition) {
            size = prefs.getInt("Animation_2_Size" + widgetIdSuffix, 1);
            position = prefs.getInt("Animation_2_Position" + widgetIdSuffix, 8);
            occupyFields(size, startField(size, position), 2);
        }
        if (animation3_enabled && animation3_hasPosition) {
            size = prefs.getInt("Animation_3_Size" + widgetIdSuffix, 1);
            position = prefs.getInt("Animation_3_Position" + widgetIdSuffix, 11);
            occupyFields(size, startField(size, position), 3);
        }
        if (animation4_enabled && animation4_hasPosition) {
            size = prefs.getInt("Animation_4_Size" + widgetIdSuffix, 1);
            position = prefs.getInt("Animation_4_Position" + widgetIdSuffix, 3);
            occupyFields(size, startField(size, position), 4);
        }
        
        // Searches from cell 1 forward, wrapping from 19 to 0; e.g. with cells 1 and 2 taken,
        // animation 1 lands on cell 3. One cell per step is enough because a newly placed
        // animation is always 1x1.
        if (animation1_enabled && (animation1_hasPosition == false)) {
            // find a free position, starting from the animation's default position
            int startPosition = 1;
            while (fieldsOccupation[startPosition] != 0) { 
                startPosition++;
                if (startPosition > (fieldsOccupation.length-1)) startPosition = 0;
            }
            // Claiming the cell here keeps an animation placed later in this call from choosing it
            // too.
            fieldsOccupation[startPosition] = 1;
            
            // save preferences
            editor = prefs.edit();
            // Saved as size 1 with the cell index, which for size 1 is also the position.
            editor.putInt("Animation_1_Position" + widgetIdSuffix, startPosition);
            editor.putInt("Animation_1_Size" + widgetIdSuffix, 1);
            editor.apply();
        }
        
        if (animation2_enabled && (animation2_hasPosition == false)) {
            // Animation 2 starts its search at cell 8, animation 3 at cell 11 and animation 4 at
            // cell 3, the same cells fillAnimationField falls back to when no position is saved.
            int startPosition = 8;
            while (fieldsOccupation[startPosition] != 0) { 
                startPosition++;
                if (startPosition > (fieldsOccupation.length-1)) startPosition = 0;
            }
            fieldsOccupation[startPosition] = 2;
            
            // save preferences
            editor = prefs.edit();
            editor.putInt("Animation_2_Position" + widgetIdSuffix, startPosition);
            editor.putInt("Animation_2_Size" + widgetIdSuffix, 1);
            editor.apply();
        }

        if (animation3_enabled && (animation3_hasPosition == false)) {
            int startPosition = 11;
            while (fieldsOccupation[startPosition] != 0) { 
                startPosition++;
                if (startPosition > (fieldsOccupation.length-1)) startPosition = 0;
            }
            fieldsOccupation[startPosition] = 3;

            // save preferences
            editor = prefs.edit();
            editor.putInt("Animation_3_Position" + widgetIdSuffix, startPosition);
            editor.putInt("Animation_3_Size" + widgetIdSuffix, 1);
            editor.apply();
        }
        
        if (animation4_enabled && (animation4_hasPosition == false)) {
            int startPosition = 3;
            while (fieldsOccupation[startPosition] != 0) { 
                startPosition++;
                if (startPosition > (fieldsOccupation.length-1)) startPosition = 0;
            }
            fieldsOccupation[startPosition] = 4;
            
            // save preferences
            editor = prefs.edit();
            editor.putInt("Animation_4_Position" + widgetIdSuffix, startPosition);
            editor.putInt("Animation_4_Size" + widgetIdSuffix, 1);
            editor.apply();
        }
    }
    
    /**
     * Build and show the dialog for choosing size and position of the animations
     */
    public void activateSizeAndPositionSelectionDialog() {
        System.gc();
    
    // Everything below runs only when no dialog exists, so a second tap while one is open does
    // nothing. The order matters: disabled animations lose their blocks first, and the bitmaps are
    // split before anything is drawn. Newly enabled animations get saved positions before
    // refreshFields reads them back, and the dialog is created before a title is set on it.
    if (sizeAndPositionSelectionDialog == null) {
        // Clear all the positions and sizes of disabled animations, in order to 
        // set new ones when enabling again
        clearDisabledAnimationsPositionsAndSizes(currWidgetIdSuffix);
        
        // Create all Drawable parts for dialog
        initDrawableParts();
        
        // Set new positions and sizes for newly enabled animations
        setNewPositionsForNewEnabledAnimations(currWidgetIdSuffix);

        // Load layout for pop-up dialog
        fieldsMap = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_size_and_position_selection_dialog, null);
        
        // Select all the choosen positions/sizes for active animation and
        // show selection dialog
        refreshFields();

        // Set MotionEvent listener for all small field squares
        for (int i=0; i<allSmallFields.length; i++) {
            // One listener per cell. Returning true at the end consumes ACTION_DOWN, which keeps
            // the MOVE and UP events of the same gesture coming to this view.
            fieldsMap.findViewById(allSmallFields[i]).setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int eventAction = event.getAction();
                    
                    // Coordinates are relative to the view that got ACTION_DOWN and stay so while
                    // the finger moves over other cells. The move counters below therefore compare
                    // them with multiples of that cell's size.
                    final float posX = event.getX();
                    final float posY = event.getY();
                      
                    if (eventAction == MotionEvent.ACTION_DOWN) {
                        moveStartX = posX;
                        moveStartY = posY;
                        moveViewWidth = v.getWidth();
                        moveViewHeight = v.getHeight();
                        timesMovedRight = 0;
                        timesMovedDown = 0;
                        isClickInsideField = false;

                        // Finds the owner of the touched cell. An empty cell matches nothing, so
                        // the active animation stays as it was and the drag is ignored.
                        for (int i=0; i<fieldsOccupation.length; i++) {
                            if (fieldsOccupation[i] != 0) {
                                if (v.getId() == allSmallFields[i]) {
                                    // Touching any cell of a block makes its animation active;
                                    // refreshFields then redraws it in green and the others in
                                    // white.
                                    activeAnimation = fieldsOccupation[i];
                                    isClickInsideField = true;

                                    refreshFields();

                                    // Clean the background of size buttons
                                    cleanSizeButtonsBackground();
                                    
                                    // Show the size of an active animation
                                    int activeAnimationSize = 1;
                                    // An unset SelectedClip means clip 0 here. The size buttons
                                    // show the active animation's clip image, and its saved size
                                    // is outlined in green.
                                    int activeAnimationSelectedClipIndex = 0;
                                    switch (activeAnimation) {
                                        case 1:
                                            activeAnimationSize = prefs.getInt("Animation_1_Size"+currWidgetIdSuffix, 1);
                                            activeAnimationSelectedClipIndex = prefs.getInt("Animation_1_SelectedClip" + currWidgetIdSuffix, 0);
                                            break;
                                        case 2:
                                            activeAnimationSize = prefs.getInt("Animation_2_Size"+currWidgetIdSuffix, 1);
                                            activeAnimationSelectedClipIndex = prefs.getInt("Animation_2_SelectedClip" + currWidgetIdSuffix, 0);
                                            break;
                                        case 3:
                                            activeAnimationSize = prefs.getInt("Animation_3_Size"+currWidgetIdSuffix, 1);
                                            activeAnimationSelectedClipIndex = prefs.getInt("Animation_3_SelectedClip" + currWidgetIdSuffix, 0);
                                            break;
                                        case 4:
                                            activeAnimationSize = prefs.getInt("Animation_4_Size"+currWidgetIdSuffix, 1);
                                            activeAnimationSelectedClipIndex = prefs.getInt("Animation_4_SelectedClip" + currWidgetIdSuffix, 0);
                                            break;
                                    }
                                    setSizeAndPositionDialogTitle();
                                    setSelectedSizeButtonOutline(activeAnimationSize);
                                    setSelectedSizeButtonImageRes(MainActivity.animation_ClipsResIds[activeAnimationSelectedClipIndex]);
                                }
                            }
                        }
                    } else if (eventAction == MotionEvent.ACTION_MOVE) {
                        // Do nothing if touch action event is not inside any of field squares
                        if (isClickInsideField == false) {
                            return true;
                        }

                        // Crossing the left edge of the cell the finger was counted in tries one
                        // move left. E.g. with 100-pixel cells and the finger one cell right of
                        // its start (timesMovedRight 1), dropping below x = 100 moves left and
                        // sets the count back to 0. The count changes whether or not the move was
                        // allowed.
                        if (posX < (timesMovedRight*moveViewWidth)) {
                            // Move LEFT (if possible)
                            if (tryMoving(MOVE_LEFT)) {
                                timesMovedRight--;
                            } else {
                                timesMovedRight--;
                            }
                        }
                        // Same for the top edge, one row up per crossing.
                        if (posY < (timesMovedDown*moveViewHeight)) {
                            // Move UP (if possible)
                            if (tryMoving(MOVE_UP)) {
                                timesMovedDown--;
                            } else {
                                timesMovedDown--;
                            }
                        }
                        // Crossing the right edge tries one move right; e.g. with 100-pixel cells
                        // and a count of 0, passing x = 100 moves right and makes the count 1, so
                        // the next step comes at x = 200.
                        if (posX > ((timesMovedRight+1)*moveViewWidth)) {
                            // Move RIGHT (if possible)
                            if (tryMoving(MOVE_RIGHT)) {
                                timesMovedRight++;
                            } else {
                                timesMovedRight++;
                            }
                        }
                        // Same for the bottom edge, one row down per crossing.
                        if (posY > ((timesMovedDown+1)*moveViewHeight)) {
                            // Move DOWN (if possible)
                            if (tryMoving(MOVE_DOWN)) {
                                timesMovedDown++;
                            } else {
                                timesMovedDown++;
                            }
                        }
                    } else if (eventAction == MotionEvent.ACTION_UP) {
                        // A drag that moves a block onto another animation writes this record, and
                        // a later move onto vacant cells removes it. Releasing while it exists
                        // puts the block back at the recorded position, the one it held before it
                        // first overlapped.
                        if (prefs.contains("Animation_Last_Correct_Position")) {
                            // The three record keys carry no widget suffix, while the stored key
                            // name does.
                            String animationPositionKey = prefs.getString("Animation_Last_Correct_Position_Key_Name", ""); 
                            int newAnimationPosition = prefs.getInt("Animation_Last_Correct_Position", 0); 

                            // The animation was moved onto an occupied field, so put it back
                            // to its last correct position with the same size
                            int size = prefs.getInt("Animation_Last_Correct_Size", 1); 
                            // Direction 0 makes confirmMove2x2 and confirmMove3x3 re-check the
                            // recorded position itself. Once that spot is vacant, they remove the
                            // record, as confirmMove1x1 does.
                            switch (size) {
                                case 1:
                                    confirmMove1x1(animationPositionKey, newAnimationPosition);
                                    break;
                                case 2:
                                    confirmMove2x2(animationPositionKey, newAnimationPosition, 0);
                                    break;
                                case 3:
                                    confirmMove3x3(animationPositionKey, newAnimationPosition, 0);
                                    break;
                            }
                        }
                    }
                    return true;
                }
            });
        }

        // Clean the background of size buttons
        cleanSizeButtonsBackground();
        
        // Set OnClickListener for size setting mini-buttons
        View smallSizeBtn = fieldsMap.findViewById(R.id.set_small_button);  
        // Each size button calls setAnimationSize. The green outline moves only if the new size
        // was saved; a refused size beeps and flashes the grid instead.
        smallSizeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean result = setAnimationSize(1);
                if (result) {
                    // Clean the background of size buttons
                    cleanSizeButtonsBackground();
                    // Show the size of an active animation
                    setSelectedSizeButtonOutline(1);
                }
            }
        });

        View mediumSizeBtn = fieldsMap.findViewById(R.id.set_medium_button);  
        mediumSizeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean result = setAnimationSize(2);
                if (result) {
                    // Clean the background of size buttons
                    cleanSizeButtonsBackground();
                    // Show the size of an active animation
                    setSelectedSizeButtonOutline(2);
                }
            }
        });
            
        View largeSizeBtn = fieldsMap.findViewById(R.id.set_large_button);  
        largeSizeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean result = setAnimationSize(3);
                if (result) {
                    // Clean the background of size buttons
                    cleanSizeButtonsBackground();
                    // Show the size of an active animation
                    setSelectedSizeButtonOutline(3);
                }
            }
        });
        
        // Create dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(fieldsMap);
        sizeAndPositionSelectionDialog = alert.create();

        // Set OnDismissListener to know when user dismisses dialog
        sizeAndPositionSelectionDialog.setOnDismissListener(this);

        // Shows the active animation's state on the new dialog. The title has to wait until here
        // because setSizeAndPositionDialogTitle sets it on the created dialog. An unset
        // SelectedClip again means clip 0.
        int activeAnimationSize = 1;
        int activeAnimationSelectedClipIndex = 0;
        switch (activeAnimation) {
            case 1:
                setSizeAndPositionDialogTitle();
                activeAnimationSize = prefs.getInt("Animation_1_Size"+currWidgetIdSuffix, 1);
                setSelectedSizeButtonOutline(activeAnimationSize);
                activeAnimationSelectedClipIndex = prefs.getInt("Animation_1_SelectedClip" + currWidgetIdSuffix, 0);
                setSelectedSizeButtonImageRes(MainActivity.animation_ClipsResIds[activeAnimationSelectedClipIndex]);
                break;
            case 2:
                setSizeAndPositionDialogTitle();
                activeAnimationSize = prefs.getInt("Animation_2_Size"+currWidgetIdSuffix, 1);
                setSelectedSizeButtonOutline(activeAnimationSize);
                activeAnimationSelectedClipIndex = prefs.getInt("Animation_2_SelectedClip" + currWidgetIdSuffix, 0);
                setSelectedSizeButtonImageRes(MainActivity.animation_ClipsResIds[activeAnimationSelectedClipIndex]);
                break;
            case 3:
                setSizeAndPositionDialogTitle();
                activeAnimationSize = prefs.getInt("Animation_3_Size"+currWidgetIdSuffix, 1);
                setSelectedSizeButtonOutline(activeAnimationSize);
                activeAnimationSelectedClipIndex = prefs.getInt("Animation_3_SelectedClip" + currWidgetIdSuffix, 0);
                setSelectedSizeButtonImageRes(MainActivity.animation_ClipsResIds[activeAnimationSelectedClipIndex]);
                break;
            case 4:
                setSizeAndPositionDialogTitle();
                activeAnimationSize = prefs.getInt("Animation_4_Size"+currWidgetIdSuffix, 1);
                setSelectedSizeButtonOutline(activeAnimationSize);
                activeAnimationSelectedClipIndex = prefs.getInt("Animation_4_SelectedClip" + currWidgetIdSuffix, 0);
                setSelectedSizeButtonImageRes(MainActivity.animation_ClipsResIds[activeAnimationSelectedClipIndex]);
                break;
        }
        // OK only dismisses; onDismiss does the cleanup for OK and for any other way the dialog
        // closes.
        sizeAndPositionSelectionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (sizeAndPositionSelectionDialog != null) {
                    sizeAndPositionSelectionDialog.dismiss();
                }
            }
        });
        
        // Leaves the screen behind the dialog undimmed.
        sizeAndPositionSelectionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        sizeAndPositionSelectionDialog.show();
        
        // After show(), the window attributes are copied, the gravity is set to the top, and the
        // copy is sized and applied below.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(sizeAndPositionSelectionDialog.getWindow().getAttributes());
        wmlp.gravity = Gravity.TOP;

        int[] tmpLocation = new int[2];
        PagerTabStrip tabStrip = (PagerTabStrip) getActivity().findViewById(R.id.pager_title_strip);
        int tabStripHeight = tabStrip.getHeight();
        
        tabStrip.getLocationOnScreen(tmpLocation);
        // Example: a tab strip top at 200 px, height 96 and MainActivity.scale 2 give y = 200 + 24
        // = 224. With screenHeight 1920 the height becomes 1696, and with screenWidth 1080 the
        // width becomes 1026.
        wmlp.y = tmpLocation[1] + (int)((tabStripHeight/2)/MainActivity.scale);
        wmlp.height = MainActivity.screenHeight - wmlp.y;
        wmlp.width = MainActivity.screenWidth*19/20;
        sizeAndPositionSelectionDialog.getWindow().setAttributes(wmlp);
        }
    }

    /**
     * Set size and position dialog title for active animation
     */
    private void setSizeAndPositionDialogTitle() {
        // Picks the section title for animations 1 to 4; any other value leaves the title empty.
        // The text is wrapped in a white font tag and rendered with Html.fromHtml.
        StringBuilder titleSB = new StringBuilder();
        switch (activeAnimation) {
          case 1:
              titleSB.append(getActivity().getResources().getString(R.string.title_section_animation_1));
            break;
          case 2:
              titleSB.append(getActivity().getResources().getString(R.string.title_section_animation_2));
            break;
          case 3:
              titleSB.append(getActivity().getResources().getString(R.string.title_section_animation_3));
            break;
          case 4:
              titleSB.append(getActivity().getResources().getString(R.string.title_section_animation_4));
            break;
        }
        sizeAndPositionSelectionDialog.setTitle(Html.fromHtml("<font color='#ffffff'>"+titleSB+"</font>"));
    }
    
    /**
     * Clean the background of size buttons
     */
    private void cleanSizeButtonsBackground() {
        {
            // The small button gets twice the padding of the medium one, so its clip image draws
            // smaller; e.g. screenWidth 1080 and scale 2 give 54 and 27. The large button's
            // padding is left as the layout sets it, and all three outlines go back to white.
            int padding = (int)(MainActivity.screenWidth/10/MainActivity.scale);
            fieldsMap.findViewById(R.id.set_small_button).setPadding(padding, padding, padding, padding);
        }{
            int padding = (int)(MainActivity.screenWidth/20/MainActivity.scale);
            fieldsMap.findViewById(R.id.set_medium_button).setPadding(padding, padding, padding, padding);
        }
        ((ImageView)fieldsMap.findViewById(R.id.set_small_button_outline)).setImageResource(R.drawable.select_white);
        ((ImageView)fieldsMap.findViewById(R.id.set_medium_button_outline)).setImageResource(R.drawable.select_white);
        ((ImageView)fieldsMap.findViewById(R.id.set_large_button_outline)).setImageResource(R.drawable.select_white);
    }

    /**
     * Set selected size (button) outline for active animation
     * @param selectedButton - small=1; medium=2; large=3
     */
    private void setSelectedSizeButtonOutline(int selectedButton) {
        // Only 1, 2 and 3 turn an outline green. Call cleanSizeButtonsBackground first, since this
        // never turns an outline back to white.
        switch (selectedButton) {
            case 1:
                ((ImageView) fieldsMap.findViewById(R.id.set_small_button_outline)).setImageResource(R.drawable.select_green);
                break;
            case 2:
                ((ImageView) fieldsMap.findViewById(R.id.set_medium_button_outline)).setImageResource(R.drawable.select_green);
                break;
            case 3:
                ((ImageView) fieldsMap.findViewById(R.id.set_large_button_outline)).setImageResource(R.drawable.select_green);
                break;
        }
    }
    
    /**
     * Set selected size (button) drawable resource for active animation
     * @param resId - resource ID of an animation clip
     */
    private void setSelectedSizeButtonImageRes(int resId) {
        ((ImageView) fieldsMap.findViewById(R.id.set_small_button)).setImageResource(resId);
        ((ImageView) fieldsMap.findViewById(R.id.set_medium_button)).setImageResource(resId);
        ((ImageView) fieldsMap.findViewById(R.id.set_large_button)).setImageResource(resId);
    }
    
    /**
     * Set new size of an active animation on a certain position. If size doesn't fit on new position, than 
     * try to shift it in some direction. If not possible, return false.
     * @param newSize - new size of animation
     * @return success or fail
     */
    private boolean setAnimationSize(int newSize) {
        // Defaults for animation 1 stay in effect if activeAnimation is outside 1 to 4.
        String animationSizeKey = "Animation_1_Size" + currWidgetIdSuffix;
        String animationPositionKey = "Animation_1_Position" + currWidgetIdSuffix;
        int currAnimationSize = prefs.getInt("Animation_1_Size" + currWidgetIdSuffix, 1);
        int currAnimationPosition = prefs.getInt("Animation_1_Position" + currWidgetIdSuffix, 1);
        // Top-left cell of the block painted as a red and green warning when the new size does not
        // fit; -1 means there is no warning area.
        int lastPosForAlert = -1;

        // Position defaults of 1, 8, 11 and 3 match the start cells used when placing new
        // animations.
        switch (activeAnimation) {
            case 1:
                animationSizeKey = "Animation_1_Size" + currWidgetIdSuffix;
                animationPositionKey = "Animation_1_Position" + currWidgetIdSuffix;
                currAnimationSize = prefs.getInt("Animation_1_Size" + currWidgetIdSuffix, 1);
                currAnimationPosition = prefs.getInt("Animation_1_Position" + currWidgetIdSuffix, 1);
                break;
            case 2:
                animationSizeKey = "Animation_2_Size" + currWidgetIdSuffix;
                animationPositionKey = "Animation_2_Position" + currWidgetIdSuffix;
                currAnimationSize = prefs.getInt("Animation_2_Size" + currWidgetIdSuffix, 1);
                currAnimationPosition = prefs.getInt("Animation_2_Position" + currWidgetIdSuffix, 8);
                break;
            case 3:
                animationSizeKey = "Animation_3_Size" + currWidgetIdSuffix;
                animationPositionKey = "Animation_3_Position" + currWidgetIdSuffix;
                currAnimationSize = prefs.getInt("Animation_3_Size" + currWidgetIdSuffix, 1);
                currAnimationPosition = prefs.getInt("Animation_3_Position" + currWidgetIdSuffix, 11);
                break;
            case 4:
                animationSizeKey = "Animation_4_Size" + currWidgetIdSuffix;
                animationPositionKey = "Animation_4_Position" + currWidgetIdSuffix;
                currAnimationSize = prefs.getInt("Animation_4_Size" + currWidgetIdSuffix, 1);
                currAnimationPosition = prefs.getInt("Animation_4_Position" + currWidgetIdSuffix, 3);
                break;
        }
        
        // Start of with false result and than only if new size can be set, return true
        boolean result = false;
        
        // Do nothing if new size and old size are the same
        if (currAnimationSize == newSize) {
            // Asking for the current size changes nothing and returns false, with no tone.
            return result;
        }

        // Becomes the saved position for the new size, or a negative error code.
        int newPos = -1;

        // Get smallField position
        int smallFieldPosition = currAnimationPosition;
        // Converts the saved position to the block's top-left cell so every size can be compared
        // on one grid; e.g. a 2x2 at position 7 gives cell 14.
        if (currAnimationSize == 2) {
            smallFieldPosition = findElemPosInOtherArray(currAnimationPosition, allMediumFields, allSmallFields);
        } else if (currAnimationSize == 3) {
            smallFieldPosition = findElemPosInOtherArray(currAnimationPosition, allLargeFields, allSmallFields);
        }

        // If new size is smaller doesn't need any further checking, Position is corresponding with Position of smallFields
        if (newSize == 1) {
            // Shrinking to 1x1 keeps the top-left cell, which already belongs to this animation,
            // so no check is needed.
            newPos = smallFieldPosition;
        }

        // If new size is 4x bigger, it needs more careful calculation
        else if (newSize == 2) { 
            // -1 when the cell starts no 2x2 block, i.e. it lies in column 3 or row 4; e.g. cell
            // 14 gives position 7.
            newPos = findElemPosInOtherArray(smallFieldPosition, allSmallFields, allMediumFields);

            // Check if new position is indeed vacant
            boolean vacant = isFieldVacant(smallFieldPosition, newSize);
            // A block on another animation's cells fails here even when its position exists.
            if (!vacant) {
                newPos = ERROR_POSITION_NOT_VACANT;
            }

            // Try to shift a size 2x2 of "activeAnimation" animation and see if that spot could be vacant
            if (newPos == ERROR_POSITION_OUT_OF_AREA || !vacant) {
                // The shifts below try the 2x2 blocks that still contain the current cell: one
                // column left, one row up, then both.
                lastPosForAlert = smallFieldPosition;

                // Shifting left needs a column to the left (cell%4 > 0), and shifting up needs a
                // row above (cell > 3), so the candidate never wraps to the previous row or goes
                // negative.
                if (smallFieldPosition%4 > 0) {
                    newPos = tryShiftField(2, smallFieldPosition, 1, 0);
                }
                if ((newPos < 0) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(2, smallFieldPosition, 0, 1);
                }
                // Example: a 1x1 at cell 19 fails directly, since no 2x2 starts there, and fails
                // at 18 and 15, both past the last 2x2 start, 14. The up-left shift then tries
                // cell 14, and if cells 14, 15, 18 and 19 are free or its own, the result is
                // medium position 7.
                if ((newPos < 0) && (smallFieldPosition%4 > 0) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(2, smallFieldPosition, 1, 1);
                }
                
                // When every shift failed from size 1, the warning block is pulled back inside the
                // grid: one row up out of row 4 and one column left out of column 3; e.g. cell 19
                // gives 15 and then 14.
                if ((newPos < 0) && (currAnimationSize == 1)) {
                    lastPosForAlert = smallFieldPosition;
                    if (lastPosForAlert > (allSmallFields.length-4-1)) {
                        lastPosForAlert -= 4;
                    }
                    if (lastPosForAlert%4 == 3) {
                        lastPosForAlert -= 1;
                    }
                }
            }
        }
        
        else if (newSize == 3) {
            // -1 unless the cell is one of the six 3x3 start cells 0, 1, 4, 5, 8 or 9.
            newPos = findElemPosInOtherArray(smallFieldPosition, allSmallFields, allLargeFields);

            // Check if new position is indeed vacant
            boolean vacant = isFieldVacant(smallFieldPosition, newSize);
            // Not vacant includes any start from cell 10 on, where isFieldVacant rejects a 3x3
            // outright.
            if (!vacant) {
                newPos = ERROR_POSITION_NOT_VACANT;
            }

            // Try to shift a size 3x3 of "activeAnimation" animation and see if that spot could be vacant!
            if (newPos == ERROR_POSITION_OUT_OF_AREA || !vacant) {

                // Shifts of two columns or rows are tried only from size 1. A 3x3 that covers a
                // whole 2x2 can start at most one row and one column before it, while a single
                // cell can be any of the nine in the block.
                if (smallFieldPosition%4 > 0) {
                    newPos = tryShiftField(3, smallFieldPosition, 1, 0);
                }
                if ((currAnimationSize == 1) && (newPos < 0) && (smallFieldPosition%4 > 1)) {
                    newPos = tryShiftField(3, smallFieldPosition, 2, 0);
                }

                if ((newPos < 0) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(3, smallFieldPosition, 0, 1);
                }
                if ((currAnimationSize == 1) && (newPos < 0) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(3, smallFieldPosition, 0, 2);
                }

                if ((newPos < 0) && (smallFieldPosition%4 > 0) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(3, smallFieldPosition, 1, 1);
                }

                // Example: a 1x1 at cell 19 fails every earlier shift, because 18, 17, 15, 11 and
                // 14 are not vacant 3x3 starts. This shift of two left and two up gives cell 9,
                // the only 3x3 containing cell 19, which maps to large position 5 if its nine
                // cells are free.
                if ((currAnimationSize == 1) && (newPos < 0) && (smallFieldPosition%4 > 1) && (smallFieldPosition > 7)) {
                    newPos = tryShiftField(3, smallFieldPosition, 2, 2);
                }

                if ((currAnimationSize == 1) && (newPos < 0) && (smallFieldPosition%4 > 1) && (smallFieldPosition > 3)) {
                    newPos = tryShiftField(3, smallFieldPosition, 2, 1);
                }
                if ((currAnimationSize == 1) && (newPos < 0) && (smallFieldPosition%4 > 0) && (smallFieldPosition > 7)) {
                    newPos = tryShiftField(3, smallFieldPosition, 1, 2);
                }
                
                // If nothing works out, shift the alert position up and left so that
                // the whole alert area fits inside the grid
                if ((newPos < 0) && (currAnimationSize == 1)) {
                    // With size 1 the warning 3x3 is pulled inside the grid: two rows up from row
                    // 4, one row up from rows 1 to 3, two columns left from column 3 and one from
                    // columns 1 and 2. E.g. cell 18 gives 10 and then 9, a block covering rows 2
                    // to 4 and columns 1 to 3.
                    lastPosForAlert = smallFieldPosition;
                    if (lastPosForAlert > (allSmallFields.length-4-1)) {
                        lastPosForAlert -= (2*4);
                    } else if (lastPosForAlert > 3) {
                        lastPosForAlert -= 4;
                    }
                    if (lastPosForAlert%4 == 3) {
                        lastPosForAlert -= 2;
                    } else if (lastPosForAlert%4 > 0) {
                        lastPosForAlert -= 1;
                    }
                } else if ((newPos < 0) && (currAnimationSize == 2)) {
                    // From size 2 the start cell lies in columns 0 to 2 and rows 0 to 3. A start
                    // past cell 11 moves up a row and one in column 2 moves left, so the warning
                    // block contains the 2x2; e.g. cell 14 gives 10 and then 9.
                    lastPosForAlert = smallFieldPosition;
                    if (lastPosForAlert > (allSmallFields.length-4-4-1)) {
                        lastPosForAlert -= 4;
                    }
                    if (lastPosForAlert%4 == 2) {
                        lastPosForAlert -= 1;
                    }
                }
            }
        }

        // Any negative result fails. The warning area is painted only for
        // ERROR_POSITION_NOT_VACANT with an area set, and the tone plays in every case that
        // reaches here.
        if (newPos < 0) {
            if ((newPos == ERROR_POSITION_NOT_VACANT) && (lastPosForAlert > -1)) {
                // fill fields in green and red colors with lastPosForAlert position
                if (newSize == 2) {
                    fillFieldsVisualsWhenAlert(2, lastPosForAlert);
                } else if (newSize == 3) {
                    fillFieldsVisualsWhenAlert(3, lastPosForAlert);
                }
            }
            
            // A new ToneGenerator is made for each failed attempt and released once its tone is over.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 10);
            // A new ToneGenerator on the alarm stream at volume 10 plays the error tone for 200
            // ms; the delayed task below releases it.
            tg.startTone(ToneGenerator.TONE_SUP_ERROR, 200);
        
            // Refresh fields after 1000 miliseconds, unless the dialog was dismissed by then
            final Handler handler = new Handler();
            // The Handler is created on the calling thread, the UI thread for a button click, so
            // the task runs there a second later. It redraws the grid to clear the warning
            // colours, unless onDismiss has already nulled fieldsMap.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tg.release();
                    if (fieldsMap != null) refreshFields();
                }
            }, 1000);
        } else { // Position is fine, save new size and new position into preferences for an active animation
            // apply() updates the in-memory preferences at once, so refreshFields and the
            // restarted animations already read the new size and position.
            editor = prefs.edit();
            editor.putInt(animationSizeKey, newSize);
            editor.putInt(animationPositionKey, newPos);
            editor.apply();

            // Select all the choosen positions/sizes for active animation and
            // show selection dialog
            refreshFields();

            // reset animations
            MainActivity.instance.restartAnimations();

            // return true to mark success
            result = true;
        }

        
        return result;
    }
    
    /**
     * Returns the saved position, for targetSize 2 or 3, of the block whose top-left cell is
     * shiftUp rows and shiftLeft columns before smallFieldPosition, or a negative code. E.g.
     * targetSize 3, cell 19 and shifts of 2 and 2 give cell 9 and, if it is vacant, large position
     * 5. A candidate that is vacant but starts no block of that size gives -1.
     */
    private int tryShiftField(int targetSize, int smallFieldPosition, int shiftLeft, int shiftUp) {
        boolean vacant = false;
        int newPos;
        // Any targetSize other than 2 or 3 leaves vacant false and returns
        // ERROR_POSITION_NOT_VACANT.
        int[] fields = allMediumFields;

        // Callers shift only by columns and rows that exist, so the candidate stays in the same
        // rows and columns as the grid.
        int candidatePos = smallFieldPosition - shiftUp*4 - shiftLeft;
        if (targetSize == 2) {
            vacant = isFieldVacant(candidatePos, targetSize); 
            fields = allMediumFields;
        } else if (targetSize == 3) {
            vacant = isFieldVacant(candidatePos, targetSize);
            fields = allLargeFields;
        }

        if (vacant) {
            newPos = findElemPosInOtherArray(candidatePos, allSmallFields, fields);
        } else {
            newPos = ERROR_POSITION_NOT_VACANT;
        }
        
        return newPos;
    }
    
    /**
     * Finds the position of the element in "targetArr" array which has the same
     * resource id as the element at "currAnimPos" position in "sourceArr" array.
     * @param currAnimPos - position in sourceArr array
     * @param sourceArr - array to take the resource id from
     * @param targetArr - array to find the position in
     * @return - position of the matching element in "targetArr" array,
     * or "-1" if there is no corresponding element.
     */   
    private int findElemPosInOtherArray(int currAnimPos, int[] sourceArr, int[] targetArr) {
        // Get an id of the resource for startField - element which has to be found in "targetArr" array.
        int startFieldResId = sourceArr[currAnimPos];
        // A linear search that returns the first match; currAnimPos must be a valid index of
        // sourceArr. E.g. position 14 from allSmallFields into allMediumFields matches field_4_3
        // and returns 7.
        for (int i=0; i<targetArr.length; i++) {
            if (targetArr[i] == startFieldResId) {
                return i;
            }
        }
        return -1; 
    }
    
    /**
     * Redraw all fields and recalculate their occupation
     */
    private void refreshFields() {
        // Reset all the background of all fields and clear them
        for (int i=0; i<allSmallFields.length; i++) {
            // Every cell is first reset to the white background with no image, so cells no longer
            // covered by any animation lose their old drawing.
            SquareImageView iv = (SquareImageView) fieldsMap.findViewById(allSmallFields[i]);
            if (iv != null) {
                setBackground(iv, drwSelectWhite);
                iv.setImageDrawable(null);
            }
        }

        // Occupancy is rebuilt from prefs in a fixed order: the active animation first, then every
        // other enabled one, so where blocks overlap the cells end up owned by the other
        // animation. The active block is then redrawn last without occupying, and
        // fillFieldsVisuals paints those contested cells red.
        clearFieldsOccupation();
        // Fill the active field first
        fillAnimationField(activeAnimation, true);
        
        // Fill ALL other active squares in WHITE color
        if (isAnimationEnabled[0] == true) {
            // Disabled animations are left out, so their saved blocks neither reserve cells nor
            // show.
            if (activeAnimation != 1) fillAnimationField(1, true);
        }
        if (isAnimationEnabled[1] == true) {
            if (activeAnimation != 2) fillAnimationField(2, true);
        }
        if (isAnimationEnabled[2] == true) {
            if (activeAnimation != 3) fillAnimationField(3, true);
        }
        if (isAnimationEnabled[3] == true) {
            if (activeAnimation != 4) fillAnimationField(4, true);
        }
        
        // Refill the active field paint in GREEN color, give it precedens over rather jamming fields!
        fillAnimationField(activeAnimation, false);
    }

    /**
     * Moves the active animation one cell in the given direction and reports whether it landed on
     * vacant cells. A move onto another animation is still saved, so the block follows the finger
     * while the return value is false.
     */
    private boolean tryMoving(int movingDirection) {
        boolean successfullyMoved = false;
        
        // Defaults for animation 1 hold if activeAnimation is outside 1 to 4.
        String animationPositionKey = "Animation_1_Position" + currWidgetIdSuffix;
        int animationSize = 1;
        int animationPosition = 0;
        
        switch (activeAnimation) {
            case 1:
                animationPositionKey = "Animation_1_Position" + currWidgetIdSuffix;
                animationSize = prefs.getInt("Animation_1_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_1_Position" + currWidgetIdSuffix, 1);
                break;
            case 2:
                animationPositionKey = "Animation_2_Position" + currWidgetIdSuffix;
                animationSize = prefs.getInt("Animation_2_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_2_Position" + currWidgetIdSuffix, 8);
                break;
            case 3:
                animationPositionKey = "Animation_3_Position" + currWidgetIdSuffix;
                animationSize = prefs.getInt("Animation_3_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_3_Position" + currWidgetIdSuffix, 11);
                break;
            case 4:
                animationPositionKey = "Animation_4_Position" + currWidgetIdSuffix;
                animationSize = prefs.getInt("Animation_4_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_4_Position" + currWidgetIdSuffix, 3);
                break;
        }
        
        // A 1x1 moves by index arithmetic: left needs column > 0, up needs row > 0 (index > 3),
        // right needs column < 3 and down needs index < 16. E.g. cell 7 cannot move right but can
        // move down to 11.
        if (animationSize == 1) {
            switch (movingDirection) {
                case MOVE_LEFT:
                    if (animationPosition%4 > 0) {
                        successfullyMoved = confirmMove1x1(animationPositionKey, animationPosition-1);
                    }
                    return successfullyMoved;
                case MOVE_UP:
                    if (animationPosition > 3) {
                        successfullyMoved = confirmMove1x1(animationPositionKey, animationPosition-4);
                    }
                    return successfullyMoved;
                case MOVE_RIGHT:
                    if (((animationPosition%4)+1) < 4) {
                        successfullyMoved = confirmMove1x1(animationPositionKey, animationPosition+1);
                    }
                    return successfullyMoved;
                case MOVE_DOWN:
                    if (animationPosition < (allSmallFields.length-4)) {
                        successfullyMoved = confirmMove1x1(animationPositionKey, animationPosition+4);
                    }
                    return successfullyMoved;
            }
        } else if (animationSize == 2) {
            // Larger blocks use the lookup tables, which hold -1 at the edges.
            switch (movingDirection) {
                case MOVE_LEFT:
                    successfullyMoved = confirmMove2x2(animationPositionKey, animationPosition, MOVE_LEFT);
                    return successfullyMoved;
                case MOVE_UP:
                    successfullyMoved = confirmMove2x2(animationPositionKey, animationPosition, MOVE_UP);
                    return successfullyMoved;
                case MOVE_RIGHT:
                    successfullyMoved = confirmMove2x2(animationPositionKey, animationPosition, MOVE_RIGHT);
                    return successfullyMoved;
                case MOVE_DOWN:
                    successfullyMoved = confirmMove2x2(animationPositionKey, animationPosition, MOVE_DOWN);
                    return successfullyMoved;
            }
        } else if (animationSize == 3) {
            switch (movingDirection) {
                case MOVE_LEFT:
                    successfullyMoved = confirmMove3x3(animationPositionKey, animationPosition, MOVE_LEFT);
                    return successfullyMoved;
                case MOVE_UP:
                    successfullyMoved = confirmMove3x3(animationPositionKey, animationPosition, MOVE_UP);
                    return successfullyMoved;
                case MOVE_RIGHT:
                    successfullyMoved = confirmMove3x3(animationPositionKey, animationPosition, MOVE_RIGHT);
                    return successfullyMoved;
                case MOVE_DOWN:
                    successfullyMoved = confirmMove3x3(animationPositionKey, animationPosition, MOVE_DOWN);
                    return successfullyMoved;
            }
        }
        
        // Reached only for a size other than 1 to 3 or an unknown direction, returning false.
        return successfullyMoved;
    }
    
    /**
     * Saves maybeNewPos for a 1x1 in every case. A free target clears the last-correct record and
     * returns true. An occupied one records the current saved position as the place to return to
     * on release, unless a record already exists, and returns false.
     */
    private boolean confirmMove1x1(String animationPositionKey, int maybeNewPos) {
        boolean confirmed = false;

        editor = prefs.edit();
        
        // Any non-zero owner makes the target occupied.
        if (fieldsOccupation[maybeNewPos] != 0) {
            // so we have no permission thus position has become the last correct position
            if (prefs.contains("Animation_Last_Correct_Position") == false) {
                // Read before the editor is applied, so this is still the position the block is
                // leaving.
                int lastCorrectPos = prefs.getInt(animationPositionKey, 1);
                
                editor.putString("Animation_Last_Correct_Position_Key_Name", animationPositionKey);
                editor.putInt("Animation_Last_Correct_Position", lastCorrectPos);
                editor.putInt("Animation_Last_Correct_Size", 1);
            }
        } else {
            editor.remove("Animation_Last_Correct_Position_Key_Name");
            editor.remove("Animation_Last_Correct_Position");
            editor.remove("Animation_Last_Correct_Size");
            confirmed = true;
        }
        
        // Written after the checks, so the position follows the finger even onto occupied cells,
        // where refreshFields shows the overlap in red.
        editor.putInt(animationPositionKey, maybeNewPos);
        editor.apply();
        refreshFields();
        // reset animations
        MainActivity.instance.restartAnimations();
        return confirmed;
    }

    /**
     * Works like confirmMove1x1 for a 2x2, but the target comes from the lookup tables and
     * isFieldVacant checks vacancy over all four cells. A table value of -1 writes nothing and
     * returns false.
     */
    private boolean confirmMove2x2(String animationPositionKey, int animationPosition, int moveDirection) {
        boolean confirmed = false;
        
        // A saved position beyond the last medium index is treated as the last one, 11, before the
        // table lookup.
        if (animationPosition >= allMediumFields.length) {
            animationPosition = allMediumFields.length-1; 
        }
        // Direction 0 keeps this value, re-checking the block where it stands.
        int maybeNewPos = animationPosition;
        
        switch (moveDirection) {
            case MOVE_LEFT:
                {
                    maybeNewPos = movingLeft2x2[animationPosition];
                }
                break;
            case MOVE_UP:
                {
                    maybeNewPos = movingUp2x2[animationPosition];
                }
                break;
            case MOVE_RIGHT:
                {
                    maybeNewPos = movingRight2x2[animationPosition];
                }
                break;
            case MOVE_DOWN:
                {
                    maybeNewPos = movingDown2x2[animationPosition];
                }
                break;
        }
        
        if (maybeNewPos >= 0) { 
            editor = prefs.edit();
            
            // Example: moving right from position 0 gives 8, cell 1, so cells 1, 2, 5 and 6 must
            // be free or the active animation's own.
            int smallFieldPosition = findElemPosInOtherArray(maybeNewPos, allMediumFields, allSmallFields);
            if (isFieldVacant(smallFieldPosition, 2)) {
                editor.remove("Animation_Last_Correct_Position_Key_Name");
                editor.remove("Animation_Last_Correct_Position");
                editor.remove("Animation_Last_Correct_Size");
                confirmed = true;
            } else {
                // so we have no permission thus position has become the last correct position
                if (prefs.contains("Animation_Last_Correct_Position") == false) {
                    // Read before apply, so the record holds the position being left; the size 2
                    // stored beside it sends the restore on release back through this method.
                    int lastCorrectPos = prefs.getInt(animationPositionKey, 1);
                    
                    editor.putString("Animation_Last_Correct_Position_Key_Name", animationPositionKey);
                    editor.putInt("Animation_Last_Correct_Position", lastCorrectPos);
                    editor.putInt("Animation_Last_Correct_Size", 2);
                }
                confirmed = false;
            }
            
            editor.putInt(animationPositionKey, maybeNewPos);
            editor.apply();
            refreshFields();
            // reset animations
            MainActivity.instance.restartAnimations();
        }
        return confirmed;
    }    

    /**
     * The 3x3 counterpart of confirmMove2x2, using the large tables and a 3x3 vacancy check; e.g.
     * moving down from position 0 gives 2, cell 4, covering cells 4 to 6, 8 to 10 and 12 to 14.
     */
    private boolean confirmMove3x3(String animationPositionKey, int animationPosition, int moveDirection) {
        boolean confirmed = false;

        // Positions beyond the last large index are treated as 5.
        if (animationPosition >= allLargeFields.length) {
            animationPosition = allLargeFields.length-1; 
        }
        int maybeNewPos = animationPosition;

        switch (moveDirection) {
            case MOVE_LEFT:
                {
                    maybeNewPos = movingLeft3x3[animationPosition];
                }
                break;
            case MOVE_UP:
                {
                    maybeNewPos = movingUp3x3[animationPosition];
                }
                break;
            case MOVE_RIGHT:
                {
                    maybeNewPos = movingRight3x3[animationPosition];
                }
                break;
            case MOVE_DOWN:
                {
                    maybeNewPos = movingDown3x3[animationPosition];
                }
                break;
        }

        if (maybeNewPos >= 0) { 
            editor = prefs.edit();
            
            int smallFieldPosition = findElemPosInOtherArray(maybeNewPos, allLargeFields, allSmallFields);
            if (isFieldVacant(smallFieldPosition, 3)) {
                editor.remove("Animation_Last_Correct_Position_Key_Name");
                editor.remove("Animation_Last_Correct_Position");
                editor.remove("Animation_Last_Correct_Size");
                confirmed = true;
            } else {
                // so we have no permission thus position has become the last correct position
                if (prefs.contains("Animation_Last_Correct_Position") == false) {
                    // Size 3 in the record sends the restore on release back through this method.
                    int lastCorrectPos = prefs.getInt(animationPositionKey, 1);
                    
                    editor.putString("Animation_Last_Correct_Position_Key_Name", animationPositionKey);
                    editor.putInt("Animation_Last_Correct_Position", lastCorrectPos);
                    editor.putInt("Animation_Last_Correct_Size", 3);
                }
                confirmed = false;
            }
            
            editor.putInt(animationPositionKey, maybeNewPos);
            editor.apply();
            refreshFields();
            // reset animations
            MainActivity.instance.restartAnimations();
        }
        return confirmed;
    }
    
    /**
     * Checks whether all the fields covered by an animation of the given size at the given
     * position are free or occupied by the active animation.
     * @param smallFieldPosition - in allSmallFields array
     * @param size - size of an animation field
     * @return true if the area is vacant
     */
    private boolean isFieldVacant(int smallFieldPosition, int size) {
        // The bound keeps the highest index read, smallFieldPosition + 5*(size-1), below 20: any
        // cell for size 1, below 15 for size 2 and below 10 for size 3. Columns are not checked
        // here; for a start cell whose block would cross column 3, the callers' start-cell lookup
        // returns -1 anyway.
        boolean result = false;
        if ((smallFieldPosition>=0) &&
                (smallFieldPosition < (fieldsOccupation.length-((size-1)*4)-(size-1)))) {
            for (int i=0; i<size; i++) {
                for (int j=0; j<size; j++) {
                    // Cells owned by the active animation count as free, so a block can be checked
                    // against its own current cells when it moves or grows.
                    if (fieldsOccupation[(i*4)+smallFieldPosition+j] == activeAnimation) continue;
                    else if (fieldsOccupation[(i*4)+smallFieldPosition+j] == 0) continue;
                    // The first cell owned by another animation ends the check with false.
                    return result;
                }
            }
            result = true;
        }
        
        return result;
    }

    /**
     * Sets Drawable for View according to Android version. 
     * @param tv - View
     * @param drawable - Drawable to be set as background view
     */
    @SuppressWarnings("deprecation")
    private static void setBackground(View tv, Drawable drawable) {
      // View.setBackground exists from API 16; older versions use the deprecated
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT < 16)
        tv.setBackgroundDrawable(drawable);
      else
        tv.setBackground(drawable);
    }

    /**
     * 
     * @param animationNum - "1" means animation #1 etc.
     * @param occupy - if "true" the required fields are also marked as occupied,
     *                 if "false" only the visuals are drawn
     */
    private void fillAnimationField(int animationNum, boolean occupy) {
        // Reads the animation's saved size and position, falling back to the start cells 1, 8, 11
        // and 3 when no position is saved. The block is then drawn with the array for its size,
        // and any other size draws nothing.
        int animationSize = 1;
        int animationPosition = 0;
        
        switch (animationNum) {
            case 1:
                animationSize = prefs.getInt("Animation_1_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_1_Position" + currWidgetIdSuffix, 1);
                break;
            case 2:
                animationSize = prefs.getInt("Animation_2_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_2_Position" + currWidgetIdSuffix, 8);
                break;
            case 3:
                animationSize = prefs.getInt("Animation_3_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_3_Position" + currWidgetIdSuffix, 11);
                break;
            case 4:
                animationSize = prefs.getInt("Animation_4_Size" + currWidgetIdSuffix, 1);
                animationPosition = prefs.getInt("Animation_4_Position" + currWidgetIdSuffix, 3);
                break;
        }
        
        switch (animationSize) {
            case 1:
                fillField(allSmallFields, 1, animationNum, animationPosition, occupy);
                break;
            case 2:
                fillField(allMediumFields, 2, animationNum, animationPosition, occupy);
                break;
            case 3:
                fillField(allLargeFields, 3, animationNum, animationPosition, occupy);
                break;
        }
    }

    private void fillField(int[] allCurrSizeFields, int size, int animationNum, int position, boolean occupy) {
        // A position past the end of the array is drawn as its last entry, matching the clamps in
        // confirmMove2x2 and confirmMove3x3.
        int startFieldResId = allCurrSizeFields[(position >= allCurrSizeFields.length) 
                ? (allCurrSizeFields.length-1)
                : position];

        // Find the field index which corresponds to the start field id, because
        // every animation has size and start field to which this width fills
        int smallFieldPosition = 0;
        // Every id in the medium and large arrays also appears in allSmallFields, so this search
        // finds the block's top-left cell and the fallback of 0 is not used for them.
        for (int i=0; i<allSmallFields.length; i++) {
            if (allSmallFields[i] == startFieldResId) {
                smallFieldPosition = i;
                break;
            }
        }
        
        // With occupy false only the drawing is updated, which refreshFields uses to repaint the
        // active block last.
        if (occupy == true) {
            occupyFields(size, smallFieldPosition, animationNum);
        }
        fillFieldsVisuals(size, smallFieldPosition, animationNum);
    }
    
    /**
     * Marks every cell of the size x size block starting at cell position with animationNum,
     * overwriting any earlier owner. No bounds check is made; e.g. size 3 at cell 9 writes cells 9
     * to 11, 13 to 15 and 17 to 19, the highest cells in range.
     */
    private void occupyFields(int size, int position, int animationNum) {
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
                fieldsOccupation[(i*4)+position+j] = animationNum;
            }
        }
    }

    private void selectDrwArrays(int size, int animationNum) {
        // The active animation gets the green frame pieces and every other one the white pieces.
        if (animationNum == activeAnimation) {
            switch (size) {
                case 1:
                    currentBgDrw = drwActive_1x1_parts;
                    break;
                case 2:
                    currentBgDrw = drwActive_2x2_parts;
                    break;
                case 3:
                    currentBgDrw = drwActive_3x3_parts;
                    break;
            }
        } else {
            switch (size) {
                case 1:
                    currentBgDrw = drwInactive_1x1_parts;
                    break;
                case 2:
                    currentBgDrw = drwInactive_2x2_parts;
                    break;
                case 3:
                    currentBgDrw = drwInactive_3x3_parts;
                    break;
            }
        }
        
        // currentDrw only cares about action drawables (which differ)
        int animationClip = 0;
        // An unset SelectedClip falls back to animationNum-1 here, so animation 1 shows clip 0,
        // animation 2 clip 1 and so on. The value must be a valid row of the drw_ arrays.
        switch (animationNum) {
            case 1:
                animationClip = prefs.getInt("Animation_1_SelectedClip" + currWidgetIdSuffix, animationNum-1);
                break;
            case 2:
                animationClip = prefs.getInt("Animation_2_SelectedClip" + currWidgetIdSuffix, animationNum-1);
                break;
            case 3:
                animationClip = prefs.getInt("Animation_3_SelectedClip" + currWidgetIdSuffix, animationNum-1);
                break;
            case 4:
                animationClip = prefs.getInt("Animation_4_SelectedClip" + currWidgetIdSuffix, animationNum-1);
                break;
        }
        switch (size) {
            case 1:
                currentDrw = drw_1x1_parts[animationClip];
                break;
            case 2:
                currentDrw = drw_2x2_parts[animationClip];
                break;
            case 3:
                currentDrw = drw_3x3_parts[animationClip];
                break;
        }
    }
    
    /**
     * Draws each cell of the block with its matching pieces: the clip piece as background and the
     * frame piece as the scaled image on top.
     */
    private void fillFieldsVisuals(int size, int position, int animationNum) {
        selectDrwArrays(size, animationNum);
        
        if ((currentDrw == null) || (currentBgDrw == null)) {
            Log.i(LOG_TAG, "fillFieldsVisuals, currentDrw == null ili currentBgDrw == null !!!");
            return;
        }
        
        SquareImageView iv;
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
                // Cell index = start + row*4 + column; e.g. a 2x2 at cell 5 draws cells 5, 6, 9
                // and 10.
                iv = (SquareImageView) fieldsMap.findViewById(allSmallFields[(i*4)+position+j]);
                // Fields of the active animation that are occupied by another animation are shown in red
                if ((animationNum == activeAnimation) && (fieldsOccupation[(i*4)+position+j] != 0) && (fieldsOccupation[(i*4)+position+j] != activeAnimation)) {
                    // Active-block cells owned by another animation lose their image and turn red,
                    // marking where a drag or size change overlaps.
                    iv.setImageDrawable(null);
                    setBackground(iv, drwSelectRed);
                } else {
                    // Piece index is row*size + column inside the block, the same order in which
                    // createBitmapParts cuts the pieces.
                    setBackground(iv, currentDrw[(i*size)+j]);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setImageDrawable(currentBgDrw[(i*size)+j]);
                }
            }
        }
    }

    /**
     * The four single drawables are loaded on every call, while each split array is built only
     * when null, so once per dialog until deleteDrawableParts clears it.
     */
    private void initDrawableParts() {
        drwSelectWhite = getActivity().getResources().getDrawable(R.drawable.select_white);
        drwSelectGreen = getActivity().getResources().getDrawable(R.drawable.select_green);
        drwSelectRed = getActivity().getResources().getDrawable(R.drawable.select_red);
        drwTransparent = getActivity().getResources().getDrawable(R.drawable.transparent_100_100);

        // Inactive (white) select drawables
        if (drwInactive_1x1_parts == null) {
            drwInactive_1x1_parts = createBitmapParts(R.drawable.select_white, 1);
        }
        if (drwInactive_2x2_parts == null) {
            drwInactive_2x2_parts = createBitmapParts(R.drawable.select_white, 2);
        }
        if (drwInactive_3x3_parts == null) {
            drwInactive_3x3_parts = createBitmapParts(R.drawable.select_white, 3);
        }

        // Active (green) select drawables
        if (drwActive_1x1_parts == null) {
            drwActive_1x1_parts = createBitmapParts(R.drawable.select_green, 1);
        }
        if (drwActive_2x2_parts == null) {
            drwActive_2x2_parts = createBitmapParts(R.drawable.select_green, 2);
        }
        if (drwActive_3x3_parts == null) {
            drwActive_3x3_parts = createBitmapParts(R.drawable.select_green, 3);
        }
        
        // One set of 1, 4 and 9 pieces is made for each clip, so memory grows with the number of
        // clips.
        int numOfClips = MainActivity.animation_ClipsResIds.length; 

        if (drw_1x1_parts == null) {
            drw_1x1_parts = new BitmapDrawable[numOfClips][];
            for (int i=0; i<numOfClips; i++) {
                drw_1x1_parts[i] = createBitmapParts(MainActivity.animation_ClipsResIds[i], 1); 
            }
        }
        if (drw_2x2_parts == null) {
            drw_2x2_parts = new BitmapDrawable[numOfClips][];
            for (int i=0; i<numOfClips; i++) {
                drw_2x2_parts[i] = createBitmapParts(MainActivity.animation_ClipsResIds[i], 2);
            }
        }
        if (drw_3x3_parts == null) {
            drw_3x3_parts = new BitmapDrawable[numOfClips][];
            for (int i=0; i<numOfClips; i++) {
                drw_3x3_parts[i] = createBitmapParts(MainActivity.animation_ClipsResIds[i], 3);
            }
        }
    }
    
    /**
     * Cuts the decoded resource into size x size equal pieces in row-major order. Piece sizes use
     * integer division, so leftover pixels on the right and bottom are dropped; e.g. a 301 x 300
     * bitmap with size 3 gives nine 100 x 100 pieces and leaves one column out.
     */
    private BitmapDrawable[] createBitmapParts(int bitmapResId, int size) {
        final Bitmap bmp = BitmapFactory.decodeResource(getResources(), bitmapResId);
        final int bmpWidth = bmp.getWidth();
        final int bmpHeight = bmp.getHeight();
        final int partWidth = bmpWidth / size;
        final int partHeight = bmpHeight / size;
        final BitmapDrawable[] drwParts = new BitmapDrawable[size*size];
        
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
                // Cut a part out of the original bitmap 
                Bitmap bmpPart = Bitmap.createBitmap(bmp, 
                        j * partWidth, i * partHeight,
                        partWidth, partHeight );
                // Convert to drawable
                drwParts[(i*size)+j] = new BitmapDrawable(getResources(), bmpPart);
            }
        }
        return drwParts;
    }

    /**
     * Drops every reference to the split pieces so they can be collected. refreshFields must not
     * run afterwards without initDrawableParts; the delayed refresh in setAnimationSize avoids
     * that by checking fieldsMap, which onDismiss nulls right after this call.
     */
    private void deleteDrawableParts() {
        // Single Drawables
        drwSelectWhite = null;
        drwSelectGreen = null;
        drwSelectRed = null;

        if (drwInactive_1x1_parts != null) {
            for (int i=0; i<drwInactive_1x1_parts.length; i++) {
                drwInactive_1x1_parts[i] = null;
            }
            drwInactive_1x1_parts = null;
        }
        if (drwInactive_2x2_parts != null) {
            for (int i=0; i<drwInactive_2x2_parts.length; i++) {
                drwInactive_2x2_parts[i] = null;
            }
            drwInactive_2x2_parts = null;
        }
        if (drwInactive_3x3_parts != null) {
            for (int i=0; i<drwInactive_3x3_parts.length; i++) {
                drwInactive_3x3_parts[i] = null;
            }
            drwInactive_3x3_parts = null;
        }
        if (drwActive_1x1_parts != null) {
            for (int i=0; i<drwActive_1x1_parts.length; i++) {
                drwActive_1x1_parts[i] = null;
            }
            drwActive_1x1_parts = null;
        }
        if (drwActive_2x2_parts != null) {
            for (int i=0; i<drwActive_2x2_parts.length; i++) {
                drwActive_2x2_parts[i] = null;
            }
            drwActive_2x2_parts = null;
        }
        if (drwActive_3x3_parts != null) {
            for (int i=0; i<drwActive_3x3_parts.length; i++) {
                drwActive_3x3_parts[i] = null;
            }
            drwActive_3x3_parts = null;
        }
        
        // Multiple Drawables
        if (drw_1x1_parts != null) {
            // Each clip row is emptied and dropped; currentDrw and currentBgDrw below point into
            // these same arrays.
            for (int i=0; i<drw_1x1_parts.length; i++) {
                if (drw_1x1_parts[i] != null) {
                    for (int j=0; j<drw_1x1_parts[i].length; j++) {
                        drw_1x1_parts[i][j] = null;
                    }
                    drw_1x1_parts[i] = null;
                }
            }
            drw_1x1_parts = null;
        }
        if (drw_2x2_parts != null) {
            for (int i=0; i<drw_2x2_parts.length; i++) {
                if (drw_2x2_parts[i] != null) {
                    for (int j=0; j<drw_2x2_parts[i].length; j++) {
                        drw_2x2_parts[i][j] = null;
                    }
                    drw_2x2_parts[i] = null;
                }
            }
            drw_2x2_parts = null;
        }
        if (drw_3x3_parts != null) {
            for (int i=0; i<drw_3x3_parts.length; i++) {
                if (drw_3x3_parts[i] != null) {
                    for (int j=0; j<drw_3x3_parts[i].length; j++) {
                        drw_3x3_parts[i][j] = null;
                    }
                    drw_3x3_parts[i] = null;
                }
            }
            drw_3x3_parts = null;
        }

        // Current Drawables
        if (currentBgDrw != null) {
            for (int i=0; i<currentBgDrw.length; i++) {
                currentBgDrw[i] = null;
            }
            currentBgDrw = null;
        }
        if (currentDrw != null) {
            for (int i=0; i<currentDrw.length; i++) {
                currentDrw[i] = null;
            }
            currentDrw = null;
        }
        
        // Suggest GC to occur
        System.gc();
    }
    
    /**
     * 
     * @param size - size of an animation field
     * @param position - smallFields array position of some animation field
     */
    private void fillFieldsVisualsWhenAlert(int size, int position) {
        // Paints only backgrounds over a size x size block at cell position: red where another
        // animation owns the cell and green elsewhere. Callers move position so the block lies
        // inside the grid, because no bounds are checked here.
        for (int i=0; i<size; i++) {
            for (int j=0; j<size; j++) {
                final int index = (i*4)+position+j;
                SquareImageView iv = (SquareImageView) fieldsMap.findViewById(allSmallFields[index]);

                // Fields occupied by another animation are shown in red, the rest in green
                if ((fieldsOccupation[index] != activeAnimation) && (fieldsOccupation[index] != 0)) {
                    setBackground(iv, drwSelectRed);
                } else {
                    setBackground(iv, drwSelectGreen);
                }
            }
        }
    }
    
    /**
     * Runs for every way the dialog closes, including OK. The bitmaps and views are released, and
     * both fields are nulled so the next tap on the adjust button builds a new dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Remove all the Drawable parts for dialog
        deleteDrawableParts();

        // Manually remove all views from layout for dialog
        fieldsMap.removeAllViews();
        // A null here also stops the delayed refresh queued by a failed size change from drawing
        // into the released layout.
        fieldsMap = null;

        // Clean the sizeAndPositionSelectionDialog object...
        sizeAndPositionSelectionDialog = null;

        // show interstitial ad
        CMSMain.showInterstitialForActionID(getActivity(), getString(R.string.innerInterstitialId));
    }

}
