/*
 * Stand-in for the OpenTok SDK's native library "opentok" (libopentok.so), which the app loads with
 * System.loadLibrary("opentok") in Home and InComeDialer to learn whether video calls can run.
 * The video service itself is the Java stand-in in stubs/java/com/opentok/android; this library
 * only lets that load succeed. It exports nothing.
 */
