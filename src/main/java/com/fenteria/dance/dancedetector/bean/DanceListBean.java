package com.fenteria.dance.dancedetector.bean;

import java.util.List;

/**
 * The dance list file: one entry a dance, with its name, cover image URL and json URL.
 */
public class DanceListBean {
    /**
     * Stands before the names in getNameList, for the dance that ships with the app.
     */
    private static final String DEFAULT_DANCE_NAME = "默认舞蹈";

    private List<DanceItemInfo> list;

    public List<DanceItemInfo> getList() {
        return list;
    }

    /**
     * The json URLs, in list order.
     */
    public String[] getPathList() {
        String[] paths = new String[list.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = list.get(i).getPath();
        }
        return paths;
    }

    /**
     * The names after one leading entry: position n here is list item n - 1.
     */
    public String[] getNameList() {
        String[] names = new String[list.size() + 1];
        names[0] = DEFAULT_DANCE_NAME;
        for (int i = 0; i < list.size(); i++) {
            names[i + 1] = list.get(i).getName();
        }
        return names;
    }

    public static class DanceItemInfo {
        private String name;
        private String covorPath;
        private String path;

        public String getName() {
            return name;
        }

        public String getCovorPath() {
            return covorPath;
        }

        public String getPath() {
            return path;
        }
    }
}
