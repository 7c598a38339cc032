/*
 * Looks up the dialer screen's child views by resource ID and keeps the ten digit keys, the star
 * and pound keys, the dialed-number text, and the call, SMS, add-to-contacts and backspace
 * controls as final fields. A binding comes either from inflate, which inflates
 * R.layout.view_dialer and then binds its root, or from bind, which works on a view tree the
 * caller already has. bind requires every ID it looks up, guidelines and a frame layout included,
 * and stops at the first lookup that returns null, throwing a NullPointerException that names that
 * ID. The root must be a ConstraintLayout, since bind casts it before constructing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.snetconnect.mobile6.R;
import app.util.ViewFinder;

/**
 * Final, with a private constructor, so instances come only from bind or from inflate, which calls
 * bind. Every field is a final reference captured once, at bind time. The binding does not look
 * the views up again, so a view later removed from or replaced in the tree is still the object its
 * field points to.
 */
public final class DialerViewBinding {
    /**
     * Resolved from R.id.dialerViewAddToContactsImageButton, the first ID bind checks. A layout
     * without it fails before any other view is examined, and the error names this ID even if
     * other views are missing too. Its guideline, R.id.dialerViewAddToContactsStartGuideLine, is
     * the second check.
     */
    @NonNull
    public final ImageView addToContactsButton;

    /**
     * Resolved from R.id.dialerViewBackspaceButton. bind checks four guidelines right after it,
     * named for the button's bottom, end, start and top edges, and only then the separate
     * backspaceView, so all five must exist before any binding can be returned.
     */
    @NonNull
    public final ImageView backspaceButton;

    /**
     * Declared as plain View, matching the View-typed local that bind assigns it from, so the
     * layout may place any kind of view under R.id.dialerViewBackspaceView. It is distinct from
     * backspaceButton, and the binding keeps both as separate references.
     */
    @NonNull
    public final View backspaceView;

    /**
     * Resolved from R.id.dialerViewCallImageButton, the twelfth check. It comes after the end and
     * start call-button guidelines and before the two dial-pad guidelines.
     */
    @NonNull
    public final ImageView callButton;

    /**
     * Resolved from R.id.dialerViewDialedNumberTextView, the fifteenth check. The binding only
     * holds the reference: the text shown is whatever callers write through this field, and
     * nothing here reads or formats it.
     */
    @NonNull
    public final TextView dialedNumberTextView;

    /**
     * Each digit key is a ConstraintLayout container, not a single widget. bind requires it
     * together with two guidelines checked just before it, here
     * R.id.dialerViewNumberEightGuideline and R.id.dialerViewNumberEightGuideline2, and keeps only
     * the key itself as a field.
     */
    @NonNull
    public final ConstraintLayout numberEightView;

    /**
     * bind visits the digit groups in alphabetical order of their names: eight, five, four, nine,
     * one, seven, six, three, two, zero. That is not numeric order, so this group is the second
     * digit group checked, right after eight's three lookups.
     */
    @NonNull
    public final ConstraintLayout numberFiveView;

    /**
     * Required with R.id.dialerViewNumberFourGuideline and R.id.dialerViewNumberFourGuideline2. A
     * layout that keeps this key but drops either guideline still makes bind throw, and the
     * message then names the guideline rather than the key.
     */
    @NonNull
    public final ConstraintLayout numberFourView;

    /**
     * Nine's group follows four's. If its first guideline is absent, id is
     * R.id.dialerViewNumberNineGuideline when the chain breaks, and neither nine's key nor any
     * later view is looked up.
     */
    @NonNull
    public final ConstraintLayout numberNineView;

    /**
     * Last digit group before the pound key. R.id.dialerViewNumberOneView is checked after
     * R.id.dialerViewNumberOneGuideline and R.id.dialerViewNumberOneGuideline2.
     */
    @NonNull
    public final ConstraintLayout numberOneView;

    /**
     * Unlike the digit keys, the pound key is a LinearLayout, and bind checks no guideline for it.
     * Its single lookup falls between the one and seven groups, where its name sorts
     * alphabetically.
     */
    @NonNull
    public final LinearLayout numberPoundView;

    /**
     * Seven's group is the first after the pound key. Its two guidelines are checked before
     * R.id.dialerViewNumberSevenView, as for every digit.
     */
    @NonNull
    public final ConstraintLayout numberSevenView;

    /**
     * Six's group comes just before the star key. All three of its lookups must succeed before the
     * star key is examined.
     */
    @NonNull
    public final ConstraintLayout numberSixView;

    /**
     * Like numberPoundView, this is a LinearLayout with no guidelines of its own. It is resolved
     * from R.id.dialerViewNumberStarView in one step between the six and three groups.
     */
    @NonNull
    public final LinearLayout numberStarView;

    /**
     * Three's guidelines and key come right after the star key in bind's chain.
     */
    @NonNull
    public final ConstraintLayout numberThreeView;

    /**
     * Two's group is the second-to-last digit group bind checks.
     */
    @NonNull
    public final ConstraintLayout numberTwoView;

    /**
     * Zero's group is the last digit group bind checks. After its key, only the SMS end guideline,
     * the SMS button, the top guideline and R.id.frameLayout remain.
     */
    @NonNull
    public final ConstraintLayout numberZeroView;

    /**
     * Resolved from R.id.dialerViewSendSmsImageButton, the fiftieth check. One guideline,
     * R.id.dialerViewSendSmsEndGuideLine, is checked just before it.
     */
    @NonNull
    public final ImageView sendSmsButton;

    /**
     * Parameters follow bind's lookup order with the root first, so adding a required view means
     * inserting a parameter here and an argument at the same position in bind's call. Many
     * neighbouring parameters share the Guideline or ConstraintLayout type, so an argument shifted
     * by one place still compiles and binds the wrong view to a field.
     */
    private DialerViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView addToContactsButton,
            @NonNull Guideline addToContactsStartGuideline, @NonNull ImageView backspaceButton,
            @NonNull Guideline backspaceButtonBottomGuideline, @NonNull Guideline backspaceButtonEndGuideline,
            @NonNull Guideline backspaceButtonStartGuideline, @NonNull Guideline backspaceButtonTopGuideline,
            @NonNull View backspaceView, @NonNull Guideline bottomGuideline,
            @NonNull Guideline callButtonEndGuideline, @NonNull Guideline callButtonStartGuideline,
            @NonNull ImageView callButton, @NonNull Guideline dialPadEndGuideline,
            @NonNull Guideline dialPadStartGuideline, @NonNull TextView dialedNumberTextView,
            @NonNull Guideline mainTopGuideline, @NonNull Guideline numberEightGuideline,
            @NonNull Guideline numberEightGuideline2, @NonNull ConstraintLayout numberEightView,
            @NonNull Guideline numberFiveGuideline, @NonNull Guideline numberFiveGuideline2,
            @NonNull ConstraintLayout numberFiveView, @NonNull Guideline numberFourGuideline,
            @NonNull Guideline numberFourGuideline2, @NonNull ConstraintLayout numberFourView,
            @NonNull Guideline numberNineGuideline, @NonNull Guideline numberNineGuideline2,
            @NonNull ConstraintLayout numberNineView, @NonNull Guideline numberOneGuideline,
            @NonNull Guideline numberOneGuideline2, @NonNull ConstraintLayout numberOneView,
            @NonNull LinearLayout numberPoundView, @NonNull Guideline numberSevenGuideline,
            @NonNull Guideline numberSevenGuideline2, @NonNull ConstraintLayout numberSevenView,
            @NonNull Guideline numberSixGuideline, @NonNull Guideline numberSixGuideline2,
            @NonNull ConstraintLayout numberSixView, @NonNull LinearLayout numberStarView,
            @NonNull Guideline numberThreeGuideline, @NonNull Guideline numberThreeGuideline2,
            @NonNull ConstraintLayout numberThreeView, @NonNull Guideline numberTwoGuideline,
            @NonNull Guideline numberTwoGuideline2, @NonNull ConstraintLayout numberTwoView,
            @NonNull Guideline numberZeroGuideline, @NonNull Guideline numberZeroGuideline2,
            @NonNull ConstraintLayout numberZeroView, @NonNull Guideline sendSmsEndGuideline,
            @NonNull ImageView sendSmsButton, @NonNull Guideline topGuideline,
            @NonNull FrameLayout frameLayout) {
        // No null checks are made here. The @NonNull contract on each field rests on bind, which
        // reaches this constructor only after every lookup returned a view.
        this.addToContactsButton = addToContactsButton;
        this.backspaceButton = backspaceButton;
        this.backspaceView = backspaceView;
        this.callButton = callButton;
        this.dialedNumberTextView = dialedNumberTextView;
        // Digit-key fields receive ConstraintLayout arguments, while the pound and star fields
        // receive LinearLayout ones, the same types bind used for their lookups.
        this.numberEightView = numberEightView;
        this.numberFiveView = numberFiveView;
        this.numberFourView = numberFourView;
        this.numberNineView = numberNineView;
        this.numberOneView = numberOneView;
        this.numberPoundView = numberPoundView;
        this.numberSevenView = numberSevenView;
        this.numberSixView = numberSixView;
        this.numberStarView = numberStarView;
        this.numberThreeView = numberThreeView;
        this.numberTwoView = numberTwoView;
        this.numberZeroView = numberZeroView;
        this.sendSmsButton = sendSmsButton;
    }

    /**
     * Resolves each required ID in a fixed sequence: it stores the ID in id, looks it up under
     * view, and nests the next step inside a null check on the result. When all lookups succeed,
     * the innermost branch returns the binding. When one returns null, the nested ifs fall through
     * to break missingId with id still holding that ID. For example, if
     * R.id.dialerViewCallImageButton is absent, the eleven earlier lookups succeed, id equals that
     * ID at the break, and the exception names it. Later IDs are never examined, so only the first
     * missing one is reported.
     */
    @NonNull
    public static DialerViewBinding bind(@NonNull View view) {
        // Declared outside the labeled block so its last value outlives the break and reaches the
        // error path. Each step writes it before the lookup, never after, which is what makes it
        // name the failing ID.
        int id;
        // A labeled block, not a loop: break missingId only leaves the block. The label shares its
        // name with the String declared after it, which Java allows because labels and local
        // variables occupy separate namespaces.
        missingId: {
            // The order of these steps decides which ID an error names when several are missing.
            // Reordering them changes only that message, not the binding built when all are
            // present.
            id = R.id.dialerViewAddToContactsImageButton;
            ImageView addToContactsButton = ViewFinder.findChildViewById(view, id);
            // Every if here has an empty else side, so a null at any depth falls straight through
            // the closing braces to the break.
            if (addToContactsButton != null) {
                // Guidelines are resolved only to prove they exist. The binding offers no field
                // for them, yet a layout lacking any one of them makes bind throw, just as for a
                // visible control.
                id = R.id.dialerViewAddToContactsStartGuideLine;
                Guideline addToContactsStartGuideline = ViewFinder.findChildViewById(view, id);
                if (addToContactsStartGuideline != null) {
                    id = R.id.dialerViewBackspaceButton;
                    ImageView backspaceButton = ViewFinder.findChildViewById(view, id);
                    if (backspaceButton != null) {
                        id = R.id.dialerViewBackspaceButtonBottomGuideline;
                        Guideline backspaceButtonBottomGuideline = ViewFinder.findChildViewById(view, id);
                        if (backspaceButtonBottomGuideline != null) {
                            id = R.id.dialerViewBackspaceButtonEndGuideline;
                            Guideline backspaceButtonEndGuideline = ViewFinder.findChildViewById(view, id);
                            if (backspaceButtonEndGuideline != null) {
                                id = R.id.dialerViewBackspaceButtonStartGuideline;
                                Guideline backspaceButtonStartGuideline = ViewFinder.findChildViewById(view, id);
                                if (backspaceButtonStartGuideline != null) {
                                    id = R.id.dialerViewBackspaceButtonTopGuideline;
                                    Guideline backspaceButtonTopGuideline = ViewFinder.findChildViewById(view, id);
                                    if (backspaceButtonTopGuideline != null) {
                                        // The local is typed View here, the one lookup not
                                        // narrowed to a widget or layout class.
                                        id = R.id.dialerViewBackspaceView;
                                        View backspaceView = ViewFinder.findChildViewById(view, id);
                                        if (backspaceView != null) {
                                            id = R.id.dialerViewBottomGuideline;
                                            Guideline bottomGuideline = ViewFinder.findChildViewById(view, id);
                                            if (bottomGuideline != null) {
                                                id = R.id.dialerViewCallButtonEndGuideline;
                                                Guideline callButtonEndGuideline = ViewFinder.findChildViewById(view, id);
                                                if (callButtonEndGuideline != null) {
                                                    id = R.id.dialerViewCallButtonStartGuideline;
                                                    Guideline callButtonStartGuideline = ViewFinder.findChildViewById(view, id);
                                                    if (callButtonStartGuideline != null) {
                                                        id = R.id.dialerViewCallImageButton;
                                                        ImageView callButton = ViewFinder.findChildViewById(view, id);
                                                        if (callButton != null) {
                                                            id = R.id.dialerViewDialPadEndGuideline;
                                                            Guideline dialPadEndGuideline = ViewFinder.findChildViewById(view, id);
                                                            if (dialPadEndGuideline != null) {
                                                                id = R.id.dialerViewDialPadStartGuideline;
                                                                Guideline dialPadStartGuideline = ViewFinder.findChildViewById(view, id);
                                                                if (dialPadStartGuideline != null) {
                                                                    // Fifteenth check, reached only after the fourteen
                                                                    // lookups before it all returned views.
                                                                    id = R.id.dialerViewDialedNumberTextView;
                                                                    TextView dialedNumberTextView = ViewFinder.findChildViewById(view, id);
                                                                    if (dialedNumberTextView != null) {
                                                                        id = R.id.dialerViewMainTopGuideline;
                                                                        Guideline mainTopGuideline = ViewFinder.findChildViewById(view, id);
                                                                        if (mainTopGuideline != null) {
                                                                            id = R.id.dialerViewNumberEightGuideline;
                                                                            Guideline numberEightGuideline = ViewFinder.findChildViewById(view, id);
                                                                            if (numberEightGuideline != null) {
                                                                                id = R.id.dialerViewNumberEightGuideline2;
                                                                                Guideline numberEightGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                if (numberEightGuideline2 != null) {
                                                                                    // Each digit contributes three consecutive checks:
                                                                                    // two guidelines, then the key. A null at any of
                                                                                    // them ends the whole chain, not just the current
                                                                                    // digit's group.
                                                                                    id = R.id.dialerViewNumberEightView;
                                                                                    ConstraintLayout numberEightView = ViewFinder.findChildViewById(view, id);
                                                                                    if (numberEightView != null) {
                                                                                        id = R.id.dialerViewNumberFiveGuideline;
                                                                                        Guideline numberFiveGuideline = ViewFinder.findChildViewById(view, id);
                                                                                        if (numberFiveGuideline != null) {
                                                                                            id = R.id.dialerViewNumberFiveGuideline2;
                                                                                            Guideline numberFiveGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                            if (numberFiveGuideline2 != null) {
                                                                                                id = R.id.dialerViewNumberFiveView;
                                                                                                ConstraintLayout numberFiveView = ViewFinder.findChildViewById(view, id);
                                                                                                if (numberFiveView != null) {
                                                                                                    id = R.id.dialerViewNumberFourGuideline;
                                                                                                    Guideline numberFourGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                    if (numberFourGuideline != null) {
                                                                                                        id = R.id.dialerViewNumberFourGuideline2;
                                                                                                        Guideline numberFourGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                        if (numberFourGuideline2 != null) {
                                                                                                            id = R.id.dialerViewNumberFourView;
                                                                                                            ConstraintLayout numberFourView = ViewFinder.findChildViewById(view, id);
                                                                                                            if (numberFourView != null) {
                                                                                                                id = R.id.dialerViewNumberNineGuideline;
                                                                                                                Guideline numberNineGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                if (numberNineGuideline != null) {
                                                                                                                    id = R.id.dialerViewNumberNineGuideline2;
                                                                                                                    Guideline numberNineGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                    if (numberNineGuideline2 != null) {
                                                                                                                        id = R.id.dialerViewNumberNineView;
                                                                                                                        ConstraintLayout numberNineView = ViewFinder.findChildViewById(view, id);
                                                                                                                        if (numberNineView != null) {
                                                                                                                            id = R.id.dialerViewNumberOneGuideline;
                                                                                                                            Guideline numberOneGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                            if (numberOneGuideline != null) {
                                                                                                                                id = R.id.dialerViewNumberOneGuideline2;
                                                                                                                                Guideline numberOneGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                if (numberOneGuideline2 != null) {
                                                                                                                                    id = R.id.dialerViewNumberOneView;
                                                                                                                                    ConstraintLayout numberOneView = ViewFinder.findChildViewById(view, id);
                                                                                                                                    if (numberOneView != null) {
                                                                                                                                        // One check for the pound key, with no guideline
                                                                                                                                        // steps around it.
                                                                                                                                        id = R.id.dialerViewNumberPoundView;
                                                                                                                                        LinearLayout numberPoundView = ViewFinder.findChildViewById(view, id);
                                                                                                                                        if (numberPoundView != null) {
                                                                                                                                            id = R.id.dialerViewNumberSevenGuideline;
                                                                                                                                            Guideline numberSevenGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                            if (numberSevenGuideline != null) {
                                                                                                                                                id = R.id.dialerViewNumberSevenGuideline2;
                                                                                                                                                Guideline numberSevenGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                                if (numberSevenGuideline2 != null) {
                                                                                                                                                    id = R.id.dialerViewNumberSevenView;
                                                                                                                                                    ConstraintLayout numberSevenView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                    if (numberSevenView != null) {
                                                                                                                                                        id = R.id.dialerViewNumberSixGuideline;
                                                                                                                                                        Guideline numberSixGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                        if (numberSixGuideline != null) {
                                                                                                                                                            id = R.id.dialerViewNumberSixGuideline2;
                                                                                                                                                            Guideline numberSixGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                                            if (numberSixGuideline2 != null) {
                                                                                                                                                                id = R.id.dialerViewNumberSixView;
                                                                                                                                                                ConstraintLayout numberSixView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                if (numberSixView != null) {
                                                                                                                                                                    // The star key, like the pound key, takes a single
                                                                                                                                                                    // step in the chain.
                                                                                                                                                                    id = R.id.dialerViewNumberStarView;
                                                                                                                                                                    LinearLayout numberStarView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                    if (numberStarView != null) {
                                                                                                                                                                        id = R.id.dialerViewNumberThreeGuideline;
                                                                                                                                                                        Guideline numberThreeGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                        if (numberThreeGuideline != null) {
                                                                                                                                                                            id = R.id.dialerViewNumberThreeGuideline2;
                                                                                                                                                                            Guideline numberThreeGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                            if (numberThreeGuideline2 != null) {
                                                                                                                                                                                id = R.id.dialerViewNumberThreeView;
                                                                                                                                                                                ConstraintLayout numberThreeView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                if (numberThreeView != null) {
                                                                                                                                                                                    id = R.id.dialerViewNumberTwoGuideline;
                                                                                                                                                                                    Guideline numberTwoGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                    if (numberTwoGuideline != null) {
                                                                                                                                                                                        id = R.id.dialerViewNumberTwoGuideline2;
                                                                                                                                                                                        Guideline numberTwoGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                        if (numberTwoGuideline2 != null) {
                                                                                                                                                                                            id = R.id.dialerViewNumberTwoView;
                                                                                                                                                                                            ConstraintLayout numberTwoView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                            if (numberTwoView != null) {
                                                                                                                                                                                                id = R.id.dialerViewNumberZeroGuideline;
                                                                                                                                                                                                Guideline numberZeroGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                if (numberZeroGuideline != null) {
                                                                                                                                                                                                    id = R.id.dialerViewNumberZeroGuideline2;
                                                                                                                                                                                                    Guideline numberZeroGuideline2 = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                    if (numberZeroGuideline2 != null) {
                                                                                                                                                                                                        id = R.id.dialerViewNumberZeroView;
                                                                                                                                                                                                        ConstraintLayout numberZeroView = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                        if (numberZeroView != null) {
                                                                                                                                                                                                            id = R.id.dialerViewSendSmsEndGuideLine;
                                                                                                                                                                                                            Guideline sendSmsEndGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                            if (sendSmsEndGuideline != null) {
                                                                                                                                                                                                                id = R.id.dialerViewSendSmsImageButton;
                                                                                                                                                                                                                ImageView sendSmsButton = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                                if (sendSmsButton != null) {
                                                                                                                                                                                                                    id = R.id.dialerViewTopGuideline;
                                                                                                                                                                                                                    Guideline topGuideline = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                                    if (topGuideline != null) {
                                                                                                                                                                                                                        // R.id.frameLayout is the final check and the only
                                                                                                                                                                                                                        // ID here without the dialerView prefix. Its success
                                                                                                                                                                                                                        // branch is reached only when all fifty-one earlier
                                                                                                                                                                                                                        // lookups succeeded.
                                                                                                                                                                                                                        id = R.id.frameLayout;
                                                                                                                                                                                                                        FrameLayout frameLayout = ViewFinder.findChildViewById(view, id);
                                                                                                                                                                                                                        if (frameLayout != null) {
                                                                                                                                                                                                                            // The root is cast only now, after every lookup. A
                                                                                                                                                                                                                            // root of another type passes all lookups and then
                                                                                                                                                                                                                            // fails here with ClassCastException instead of the
                                                                                                                                                                                                                            // missing-view message. Arguments must stay aligned
                                                                                                                                                                                                                            // with the constructor's parameter order.
                                                                                                                                                                                                                            return new DialerViewBinding((ConstraintLayout) view, addToContactsButton,
                                                                                                                                                                                                                                    addToContactsStartGuideline, backspaceButton,
                                                                                                                                                                                                                                    backspaceButtonBottomGuideline, backspaceButtonEndGuideline,
                                                                                                                                                                                                                                    backspaceButtonStartGuideline, backspaceButtonTopGuideline,
                                                                                                                                                                                                                                    backspaceView, bottomGuideline, callButtonEndGuideline,
                                                                                                                                                                                                                                    callButtonStartGuideline, callButton, dialPadEndGuideline,
                                                                                                                                                                                                                                    dialPadStartGuideline, dialedNumberTextView, mainTopGuideline,
                                                                                                                                                                                                                                    numberEightGuideline, numberEightGuideline2, numberEightView,
                                                                                                                                                                                                                                    numberFiveGuideline, numberFiveGuideline2, numberFiveView,
                                                                                                                                                                                                                                    numberFourGuideline, numberFourGuideline2, numberFourView,
                                                                                                                                                                                                                                    numberNineGuideline, numberNineGuideline2, numberNineView,
                                                                                                                                                                                                                                    numberOneGuideline, numberOneGuideline2, numberOneView,
                                                                                                                                                                                                                                    numberPoundView, numberSevenGuideline, numberSevenGuideline2,
                                                                                                                                                                                                                                    numberSevenView, numberSixGuideline, numberSixGuideline2,
                                                                                                                                                                                                                                    numberSixView, numberStarView, numberThreeGuideline,
                                                                                                                                                                                                                                    numberThreeGuideline2, numberThreeView, numberTwoGuideline,
                                                                                                                                                                                                                                    numberTwoGuideline2, numberTwoView, numberZeroGuideline,
                                                                                                                                                                                                                                    numberZeroGuideline2, numberZeroView, sendSmsEndGuideline,
                                                                                                                                                                                                                                    sendSmsButton, topGuideline, frameLayout);
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when some lookup returned null, because success returns from inside the
            // nest. The break jumps past the block to build the error.
            break missingId;
        }
        // getResourceName converts the numeric ID into its full resource name, in Android's
        // package:type/entry form, so the message reads as a name rather than a bare integer. It
        // throws Resources.NotFoundException instead if these resources do not know the ID.
        String missingId = view.getResources().getResourceName(id);
        // Throwing a NullPointerException rather than returning null keeps bind's @NonNull result.
        // A caller that must tolerate a mismatched layout has to catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates R.layout.view_dialer and binds it. Passing false to the inflater makes it return
     * the layout's own root rather than parent. When parent is non-null, it still supplies layout
     * parameters for that root during inflation.
     */
    @NonNull
    public static DialerViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_dialer, parent, false);
        // Attachment happens by hand before bind runs. So attachToParent true needs a non-null
        // parent, and a bind failure leaves the view already added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind applies the same checks as for a caller-supplied view, so the returned fields point
        // into the tree just inflated.
        return bind(root);
    }
}
