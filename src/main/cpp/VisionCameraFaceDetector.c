/*
 * Stand-in for the face detector's C++ half: a library of its name that loads, so
 * VisionCameraFaceDetectorOnLoad.initializeNative succeeds. It registers nothing.
 */
int JNI_OnLoad(void *vm, void *reserved) {
  (void) vm;
  (void) reserved;
  return 0x00010006; /* JNI_VERSION_1_6 */
}
