// pscv: motion masks for CVImageProc and the motion direction for MotionDetectRequest.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

namespace {

// A pixel counts as moved when its blurred luma changed by more than this against the last frame.
const double kMotionThreshold = 25;

struct State {
    int cameraWidth = 0, cameraHeight = 0;
    int cvWidth = 0, cvHeight = 0;
    bool flipX = false;
    cv::Mat previous;  // the last frame's luma at detection size
};

// The Java side passes handle 0 to every call: there is one state a process.
State *state = nullptr;

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_mellabex_cv_cvlib_CVImageProc_nativeInit(
        JNIEnv *, jobject, jint cameraWidth, jint cameraHeight, jint cvWidth, jint cvHeight, jboolean flipX) {
    delete state;
    state = new State();
    state->cameraWidth = cameraWidth;
    state->cameraHeight = cameraHeight;
    state->cvWidth = cvWidth;
    state->cvHeight = cvHeight;
    state->flipX = flipX;
    return 0;
}

JNIEXPORT void JNICALL Java_com_mellabex_cv_cvlib_CVImageProc_nativeSetFlipX(JNIEnv *, jobject, jint, jboolean flipX) {
    if (state) {
        state->flipX = flipX;
        state->previous.release();
    }
}

JNIEXPORT void JNICALL Java_com_mellabex_cv_cvlib_CVImageProc_nativeDispose(JNIEnv *, jobject, jint) {
    delete state;
    state = nullptr;
}

// Writes a cvHeight x cvWidth CV_8UC1 mask into the Mat at pMat: 255 where the frame's luma changed
// against the previous frame, 0 elsewhere (all 0 for the first frame).
JNIEXPORT void JNICALL Java_com_mellabex_cv_cvlib_CVImageProc_nativeProcessCameraFrameNV21(
        JNIEnv *env, jobject, jint, jbyteArray data, jlong pMat) {
    cv::Mat &mask = *reinterpret_cast<cv::Mat *>(pMat);
    if (!state) {
        return;
    }
    cv::Size size(state->cvWidth, state->cvHeight);
    jsize length = env->GetArrayLength(data);
    if (length < state->cameraWidth * state->cameraHeight) {
        mask = cv::Mat::zeros(size, CV_8UC1);
        return;
    }
    jbyte *bytes = env->GetByteArrayElements(data, nullptr);
    // NV21 starts with the full-size luma plane.
    cv::Mat luma(state->cameraHeight, state->cameraWidth, CV_8UC1, bytes);
    cv::Mat small;
    cv::resize(luma, small, size, 0, 0, cv::INTER_AREA);
    env->ReleaseByteArrayElements(data, bytes, JNI_ABORT);
    if (state->flipX) {
        cv::flip(small, small, 1);
    }
    cv::GaussianBlur(small, small, cv::Size(3, 3), 0);

    if (state->previous.size() != small.size()) {
        mask = cv::Mat::zeros(size, CV_8UC1);
    } else {
        cv::Mat diff;
        cv::absdiff(small, state->previous, diff);
        cv::threshold(diff, mask, kMotionThreshold, 255, cv::THRESH_BINARY);
    }
    state->previous = small;
}

// forces gets the offset of the moving pixels' centre from the centre of the area (x, then y);
// 0, 0 when nothing moved.
JNIEXPORT void JNICALL Java_com_mellabex_cv_cvlib_MotionDetectRequest_nativeFindDirection(
        JNIEnv *env, jobject, jlong addr, jintArray forces) {
    const cv::Mat &area = *reinterpret_cast<cv::Mat *>(addr);
    cv::Moments m = cv::moments(area, true);
    jint values[2] = {0, 0};
    if (m.m00 > 0) {
        values[0] = static_cast<jint>(m.m10 / m.m00 - area.cols / 2.0);
        values[1] = static_cast<jint>(m.m01 / m.m00 - area.rows / 2.0);
    }
    env->SetIntArrayRegion(forces, 0, 2, values);
}

}  // extern "C"
