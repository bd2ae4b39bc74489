/*
 * Keeps one process-wide compatibility configuration for the RTC engine, built from a device
 * description and a stack of config sources. init replaces any previous instance and gives the
 * shared TagProvider tags derived from the device. It then registers sources with the
 * CompatManager in a fixed order: overwrite, an optional local file, an optional official URL,
 * then the builtin set. Later calls can add a custom URL or another file, set gray-release and
 * audio-profile state, or apply an option to the overwrite source. Every lookup goes through the
 * static instance and yields false, null or the caller's default when there is none.
 */
package com.netease.nrtc.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nrtc.compat.source.BuiltinCompat;
import com.netease.nrtc.compat.source.CompatLoader;
import com.netease.nrtc.compat.source.CompatSource;
import com.netease.nrtc.compat.source.OverwriteCompat;
import com.netease.nrtc.compat.provider.TagProvider;
import com.netease.nrtc.compat.manager.CompatManager;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.util.UrlCoder;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.impl.EngineConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class NrtcCompat
{
  /**
   * Shared by the local, custom and official sources; its tags are filled in by init.
   */
  private static final TagProvider provider = new TagProvider(CompatKeys.DEVICE_TAG_CONFIG);

  /**
   * Each source pairs a name with a distinct ordinal from 0 to 4; the overwrite and sdk sources
   * get no tag provider.
   */
  private static final CompatSource overwriteSource = new CompatSource("overwrite", 0, null);

  private static final CompatSource localSource = new CompatSource("local", 1, provider);

  private static final CompatSource customSource = new CompatSource("custom", 2, provider);

  private static final CompatSource officialSource = new CompatSource("official", 3, provider);

  private static final CompatSource sdkSource = new CompatSource("sdk", 4, null);

  /**
   * Null until init and again after release; every static accessor checks it first.
   */
  private static NrtcCompat instance = null;
  private final CompatManager manager = new CompatManager();
  private final DeviceInfo deviceInfo;

  // Device tags, from the most general to the most specific.
  private static List<String> buildTags(DeviceInfo deviceInfo)
  {
    // The UVC id is optional and adds two tags only when it is non-empty: on its own and as the
    // last part of the four-part model tag.
    List<String> tags = new LinkedList<>();
    String uvcId = deviceInfo.getUvcId();

    tags.add("common");
    tags.add(deviceInfo.getManufacturer());
    tags.add(deviceInfo.getModel());
    tags.add(deviceInfo.getBoard());
    if (!StringUtils.isEmpty(uvcId)) {
      tags.add(uvcId);
    }
    tags.add(deviceInfo.getOs());
    // Combined tags join fields with '#', so manufacturer M, board B, model X and os O give
    // "M#B#X#O". The list holds 11 tags without a UVC id and 13 with one.
    tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getModel());
    tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getBoard());

    tags.add(deviceInfo.getBoard() + "#" + deviceInfo.getModel());

    tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getBoard() + "#" + deviceInfo.getModel());
    tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getBoard() + "#" + deviceInfo.getOs());
    if (!StringUtils.isEmpty(uvcId)) {
      tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getBoard() + "#" + deviceInfo.getModel() + "#" + deviceInfo.getUvcId());
    }
    tags.add(deviceInfo.getManufacturer() + "#" + deviceInfo.getBoard() + "#" + deviceInfo.getModel() + "#" + deviceInfo.getOs());
    return tags;
  }

  private NrtcCompat(Context context)
  {
    this.deviceInfo = DeviceInfo.create(context);
  }

  private CompatManager getManager()
  {
    return this.manager;
  }

  public static DeviceInfo getDeviceInfo() {
    NrtcCompat current = instance;
    return current != null ? current.deviceInfo : null;
  }

  public static synchronized void init(Context context, String officialUrl) {
    // Releasing first means a repeated init drops the previous manager and its sources before a
    // new instance is built.
    release();
    long time = SystemClock.elapsedRealtime();
    instance = new NrtcCompat(context);

    CompatManager manager = instance.getManager();
    DeviceInfo info = instance.deviceInfo;

    Trace.info("Compat", "Compat device info -> " + info.toString());

    // Set before any source is registered, so the shared provider already holds this device's tags
    // when sources that reference it are added.
    provider.setTags(buildTags(info));

    manager.register(new OverwriteCompat(overwriteSource));

    // Only set when nrtc.cfg exists as a regular file, so a device without it skips the local
    // source.
    String localPath = localConfigPath(context);
    if (!StringUtils.isEmpty(localPath)) {
      Trace.info("Compat", "register file compat from " + localPath);
      manager.register(CompatLoader.fromFile(localPath, localSource));
    }
    if (!StringUtils.isEmpty(officialUrl)) {
      Trace.info("Compat", "register official compat");

      String query = buildQuery(info, context);

      // The encoded device query follows "?". Downloads go under configDir, and 86,400,000 ms is
      // 24 hours.
      manager.register(CompatLoader.fromUrl(officialUrl + "?" + query, configDir(context), 86400000L, officialSource));
    }

    Trace.info("Compat", "register builtin compat");
    manager.register(new BuiltinCompat(sdkSource));

    // Measured with elapsedRealtime, which is monotonic, and used only for the log line.
    long use = SystemClock.elapsedRealtime() - time;
    Trace.info("Compat", "compat initialized used " + use + " ms");
  }

  private static String buildQuery(DeviceInfo info, Context context)
  {
    StringBuilder sb = new StringBuilder();

    // Builds e.g. "clientType=1&sdkVersion=V&os=O&manufacturer=M&board=B&model=X"; each optional
    // field is skipped when empty.
    sb.append("clientType=");

    sb.append("1");

    sb.append("&sdkVersion=");
    sb.append(IRtcEngine.versionName());
    sb.append("&os=");
    sb.append(info.getOs());

    if (StringUtils.isNotEmpty(info.getManufacturer())) {
      sb.append("&manufacturer=");
      sb.append(info.getManufacturer());
    }
    if (StringUtils.isNotEmpty(info.getBoard())) {
      sb.append("&board=");
      sb.append(info.getBoard());
    }
    if (StringUtils.isNotEmpty(info.getModel())) {
      sb.append("&model=");
      sb.append(info.getModel());
    }
    if (StringUtils.isNotEmpty(info.getUvcId())) {
      sb.append("&uvcId=");
      sb.append(info.getUvcId());
    }

    // The engine's configured app key wins; the manifest meta-data is read only when that is
    // empty.
    String appKey = StringUtils.isNotEmpty(EngineConfig.appKey) ? EngineConfig.appKey : getAppKey(context);
    if (StringUtils.isNotEmpty(appKey)) {
      sb.append("&appKey=");
      sb.append(appKey);
    }

    // Only 6 (TV) and 256 (Watch) add a sub-type; any other value adds nothing.
    switch (EngineConfig.clientSubType)
    {
    case 6:
      sb.append("&clientSubType=TV");
      break;
    case 256:
      sb.append("&clientSubType=Watch");
    }

    Trace.debug("Compat", "query string->" + sb.toString());

    String queryString = null;
    // The whole assembled string is encoded at once; if encoding throws, the error is logged and
    // null is returned.
    try {
      queryString = UrlCoder.encode(sb.toString(), "UTF-8");
    } catch (Exception e) {
      Trace.error("Compat", e.getMessage());
    }
    return queryString;
  }

  private static String getAppKey(Context context)
  {
    try {
      // 128 is PackageManager.GET_META_DATA, without which metaData is not filled. Any throwable,
      // including a missing meta-data bundle, ends in null.
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);

      if (appInfo != null) {
        return appInfo.metaData.getString("com.netease.nim.appKey");
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  public static synchronized void applyConfig(boolean grayReleased, int audioProfile) {
    if (instance != null) {
      CompatManager manager = instance.getManager();
      Trace.info("Compat", "load grayReleased:" + grayReleased + ", audioProfile:" + RtcChannelProfile.toString(EngineConfig.channelProfile));

      // Set before load so the loaded profile keys are resolved with the current gray state.
      manager.setGrayReleased(grayReleased);

      // Only profiles 0 and 1 load keys; other values just update the gray flag.
      switch (audioProfile)
      {
      case 0:
        manager.load(CompatKeys.AUDIO_PROFILE_ZERO);
        break;
      case 1:
        manager.load(CompatKeys.AUDIO_PROFILE_ONE);
      }
    }
  }

  public static synchronized void loadRemote(Context context, String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    // "https" already starts with "http", so this returns for any other scheme; calls made before
    // init are dropped.
    if ((!url.startsWith("http")) && (!url.startsWith("https")))
      return;
    if (instance != null) {
      // Registered under the custom source with the same 24-hour value as the official URL.
      instance.getManager().register(CompatLoader.fromUrl(url, configDir(context), 86400000L, customSource));
    }
  }

  public static synchronized void loadFile(String filePath)
  {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }
    if (instance != null) {
      // Uses the same local source as the nrtc.cfg file that init registers.
      instance.getManager().register(CompatLoader.fromFile(filePath, localSource));
    }
  }

  public static void applyOption(int option) {
    // Not synchronized, so instance is copied once and a concurrent release cannot null it between
    // the check and the use.
    NrtcCompat current = instance;
    if (current == null) {
      return;
    }

    OverwriteCompat overwrite = current.getManager().getOverwriteCompat();
    if (overwrite == null) {
      return;
    }
    overwrite.apply(option);
  }

  public static synchronized boolean isEnabled(CompatKeys.Key key) {
    // False without an instance or when the key is marked disabled, whatever the manager holds.
    return (instance != null) && ((!key.disabled) && (instance.getManager().isEnabled(key.name)));
  }

  public static synchronized String getString(CompatKeys.Key key, String defValue) {
    return (String)getValue(key, defValue);
  }

  public static synchronized boolean getBoolean(CompatKeys.Key key, boolean defValue) {
    // The default is boxed so it can pass through the generic getValue and be unboxed again.
    return ((Boolean)getValue(key, Boolean.valueOf(defValue))).booleanValue();
  }

  public static synchronized int getInt(CompatKeys.Key key, int defValue) {
    return ((Integer)getValue(key, Integer.valueOf(defValue))).intValue();
  }

  public static synchronized float getFloat(CompatKeys.Key key, float defValue) {
    return ((Float)getValue(key, Float.valueOf(defValue))).floatValue();
  }

  public static synchronized void release() {
    if (instance != null) {
      instance.getManager().release();
      instance = null;
    }
  }

  public static synchronized <T> T getValue(CompatKeys.Key key) {
    // Unlike the overload with a default, this returns null when there is no instance or the key
    // is disabled.
    return (instance != null) && (!key.disabled) ? instance.getManager().getValue(key.name) : null;
  }

  public static synchronized <T> T getValue(CompatKeys.Key key, T defValue)
  {
    // A null value and any exception thrown during the lookup both fall back to defValue.
    try {
      if ((instance != null) && (!key.disabled)) {
        Object value = instance.getManager().getValue(key.name);
        return value == null ? (T)defValue : (T)value;
      }
    }
    catch (Exception e) {
    }
    return (T)defValue;
  }

  public static synchronized <T> List<T> getList(CompatKeys.Key key) {
    // Checks only for an instance, not the key's disabled flag.
    return instance != null ? instance.getManager().getList(key.name) : null;
  }

  private static String localConfigPath(Context context) {
    // getExternalFilesDir returns null when external storage is unavailable, and then no local
    // path is reported.
    File configDir = context.getExternalFilesDir("nrtc_config");
    if (configDir != null) {
      File configFile = new File(configDir, "nrtc.cfg");
      if ((configFile.exists()) && (configFile.isFile())) {
        return configFile.getAbsolutePath();
      }
    }
    return null;
  }

  private static String configDir(Context context) {
    File storage = context.getExternalFilesDir("nrtc_config");
    // Falls back to the internal cache directory so fetched configs always have somewhere to go.
    if (storage == null) {
      storage = context.getCacheDir();
    }
    return storage.getAbsolutePath();
  }
}
