// Stand-in for the Yoga port's org.appliedenergistics.yoga.YogaFlexDirection: only what WaywardCraft uses.
package org.appliedenergistics.yoga;

public enum YogaFlexDirection {
    COLUMN, COLUMN_REVERSE, ROW, ROW_REVERSE
}
