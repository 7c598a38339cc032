/*
 * Holds process-wide filter defaults and three mode values, each read once from its companion
 * default when the class initializes. It also turns a filter specification string into a list of
 * filters; the getters only expose these cached values.
 */
package app.core.filter;

import app.collections.ListsKt;
import app.core.mode.AuxModeType;
import app.core.mode.AuxValue;
import app.core.mode.ModeAType;
import app.core.mode.ModeBType;
import app.core.mode.ModeCType;

import java.util.List;

public final class Filters {
    private static final List<Filter> defaultFilters = ListsKt.emptyList();

    private static final int modeA = ModeAType.Companion.getDefault();
    private static final int modeB = ModeBType.Companion.getDefault();
    private static final int modeC;

    static {
        AuxValue.Companion.getDefault();
        AuxModeType.Companion.getDefault();
        modeC = ModeCType.Companion.getDefault();
    }

    /**
     * A null input returns the shared default list without parsing. Each non-null call creates its
     * own parser, so no parse state carries over between calls.
     */
    public static final List<Filter> parse(String from) {
        if (from == null) {
            return defaultFilters;
        }
        return new FilterParser().parse(from).build();
    }

    public static final int getModeC() {
        return modeC;
    }

    public static final int getModeA() {
        return modeA;
    }

    public static final int getModeB() {
        return modeB;
    }

    public static final List<Filter> getDefaultFilters() {
        return defaultFilters;
    }
}
