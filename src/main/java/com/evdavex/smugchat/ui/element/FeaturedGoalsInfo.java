/*
 * Holds a version string and two lists of goals, top and bottom. The two-list constructor copies
 * the given lists, but the getters return the held lists themselves. The no-argument constructor
 * leaves every field null.
 */
package com.evdavex.smugchat.ui.element;

import com.evdavex.smugchat.info.obj.EarnInfo;

import java.util.ArrayList;

public class FeaturedGoalsInfo {
    private String version;
    private ArrayList<EarnInfo> topGoals;
    private ArrayList<EarnInfo> bottomGoals;

    public FeaturedGoalsInfo() {}

    public FeaturedGoalsInfo(ArrayList<EarnInfo> top_goals,
                             ArrayList<EarnInfo> bottom_goals) {
        topGoals = new ArrayList<EarnInfo>();
        bottomGoals = new ArrayList<EarnInfo>();
        topGoals.addAll(top_goals);
        bottomGoals.addAll(bottom_goals);
    }

    public void setVersion(String newVersion) {
        this.version = newVersion;
    }

    public String getVersion() {
        return this.version;
    }

    public ArrayList<EarnInfo> getTopGoals() {
        return this.topGoals;
    }

    public ArrayList<EarnInfo> getBottomGoals() {
        return this.bottomGoals;
    }
}
