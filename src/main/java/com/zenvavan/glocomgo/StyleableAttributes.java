package com.zenvavan.glocomgo;

/**
 * These arrays are shared static state. Changing an element changes it for every reader, so keep
 * the contents fixed.
 */
public  final  class StyleableAttributes {

    // The ids are those of the widgets' attributes, pinned in res/values/public.xml (names in
    // res/values/attrs_widgets.xml). The aapt used here must give attributes the first type id (0x01),
    // so the type byte is 0x01 where the original ids had 0x04; the entry numbers are unchanged.

    public static final int[] toolbarAttrs = new int[]{2130772173, 2130772709, 2130772727, 2130772843, 2130772844, 2130772845, 2130772846};

    public static final int[] chipAttrs = new int[]{2130772234, 2130772235, 2130772236};

    public static final int[] badgeAttrs = new int[]{2130772343, 2130772910, 2130772921};

    public static final int[] buttonAttrs = new int[]{2130772493, 2130772494, 2130772495, 2130772496, 2130772497, 2130772498, 2130772499};

    public static final int[] cardAttrs = new int[]{2130772560, 2130772561, 2130772562, 2130772563};

    public static final int[] switchAttrs = new int[]{2130772901, 2130772902};

    /** ContactIconView: aspect ratio, aspect ratio enabled, dominant measurement. */
    public static final int[] CONTACT_ICON_VIEW = chipAttrs;

    /** Dialpad: compact, show add number, show send SMS. */
    public static final int[] DIALPAD = badgeAttrs;

    /** CircleProgressBar: progress, max, min, stroke width, drawable colour, inner colour, colour. */
    public static final int[] CIRCLE_PROGRESS_BAR = toolbarAttrs;
}
