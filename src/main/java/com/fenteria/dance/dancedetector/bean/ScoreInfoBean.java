/*
 * A mutable holder that is filled in during a round. It keeps four counters with plain setters and
 * a list of GroupScore lines. There is no setter for the list, so callers add to the list that
 * getScoreList returns.
 */
package com.fenteria.dance.dancedetector.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One round's score: items and groups hit and missed, and a score line a group.
 */
public class ScoreInfoBean {
    private int rightCount;
    private int wrongCount;
    private int rightGroupCount;
    private int wrongGroupCount;
    /**
     * Starts empty rather than null, so callers can add lines to it at once.
     */
    private List<GroupScore> scoreList = new ArrayList<>();

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public int getRightGroupCount() {
        return rightGroupCount;
    }

    public void setRightGroupCount(int rightGroupCount) {
        this.rightGroupCount = rightGroupCount;
    }

    public int getWrongGroupCount() {
        return wrongGroupCount;
    }

    public void setWrongGroupCount(int wrongGroupCount) {
        this.wrongGroupCount = wrongGroupCount;
    }

    public List<GroupScore> getScoreList() {
        return scoreList;
    }

    /**
     * An inner class that isn't static, so it can only be created through a ScoreInfoBean
     * instance, as in bean.new GroupScore(...).
     */
    public class GroupScore {
        private int time;
        private int count;
        private int rightCount;
        private int type;

        /**
         * All four values are set here and can't change afterwards, because the class has no
         * setters.
         */
        public GroupScore(int time, int count, int rightCount, int type) {
            this.time = time;
            this.count = count;
            this.rightCount = rightCount;
            this.type = type;
        }

        public int getTime() {
            return time;
        }

        public int getCount() {
            return count;
        }

        public int getRightCount() {
            return rightCount;
        }

        public int getType() {
            return type;
        }
    }
}
