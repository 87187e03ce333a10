package com.fenteria.dance.dancedetector.view;

/**
 * The type of an unused DanceGameActivity field.
 */
public class DanceGameFragment {
}
