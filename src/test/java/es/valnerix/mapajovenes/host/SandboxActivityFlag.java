package es.valnerix.mapajovenes.host;

import org.robolectric.util.ReflectionHelpers;

/**
 * SDK 35's ActivityThread.performLaunchActivity asks SdkSandboxActivityAuthority with a system
 * context Robolectric leaves null, which a LocalActivityManager's launch reaches: switch that
 * aconfig flag off while a test runs, and put the flags back after it (the sandbox is shared).
 */
public final class SandboxActivityFlag {
  private static com.android.sdksandbox.flags.FeatureFlags saved;

  private SandboxActivityFlag() {}

  public static void off() {
    saved = ReflectionHelpers.getStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS");
    com.android.sdksandbox.flags.FakeFeatureFlagsImpl fake =
        new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(saved);
    fake.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
    ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", fake);
  }

  public static void restore() {
    ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", saved);
  }
}
