// Stand-in for the Yoga port's org.appliedenergistics.yoga.YogaEdge: only what WaywardCraft uses.
package org.appliedenergistics.yoga;

public enum YogaEdge {
    LEFT, TOP, RIGHT, BOTTOM, START, END, HORIZONTAL, VERTICAL, ALL
}
