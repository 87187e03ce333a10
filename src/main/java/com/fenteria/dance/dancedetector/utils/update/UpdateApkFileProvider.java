package com.fenteria.dance.dancedetector.utils.update;

import android.support.v4.content.FileProvider;

/**
 * Provider
 */
public class UpdateApkFileProvider extends FileProvider {
}
