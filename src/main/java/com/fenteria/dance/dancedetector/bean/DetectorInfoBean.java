package com.fenteria.dance.dancedetector.bean;

import org.opencv.core.Rect;

import java.util.List;

/**
 * One dance: its video, the video size the areas are given in, where the dancer stands, and the
 * timed moves, each a group of areas to be hit.
 */
public class DetectorInfoBean {
    private Info info;
    private List<ActionInfo> actionList;

    public Info getInfo() {
        return info;
    }

    public List<ActionInfo> getActionList() {
        return actionList;
    }

    public AreaInfo createAreaInfo() {
        return new AreaInfo();
    }

    public Rect getPersonRect() {
        AreaInfo area = info.getPersonArea();
        // Null without a person area; the rect converter then keeps plain scaling.
        return area == null ? null : new Rect(area.getX(), area.getY(), area.getW(), area.getH());
    }

    public static class Info {
        /**
         * The video's file name, or its http URL.
         */
        private String name;
        private int width;
        private int height;
        private AreaInfo personArea;

        public String getName() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public AreaInfo getPersonArea() {
            return personArea;
        }
    }

    public static class ActionInfo {
        /**
         * Seconds into the video.
         */
        private int time;
        /**
         * A MotionDetectRequest group type.
         */
        private int type;
        /**
         * Seconds the move may take.
         */
        private int duration;
        private List<AreaInfo> areaList;
        private boolean checked;

        public int getTime() {
            return time;
        }

        public int getType() {
            return type;
        }

        public int getDuration() {
            return duration;
        }

        public List<AreaInfo> getAreaList() {
            return areaList;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public static class AreaInfo {
        private int x;
        private int y;
        private int w;
        private int h;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getW() {
            return w;
        }

        public int getH() {
            return h;
        }
    }
}
