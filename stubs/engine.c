/*
 * Stand-in for the game's native C++ engine (libgame.so), which is not rebuilt here. It holds
 * every native method and Kotlin external fun that the Java and Kotlin files declare: each one
 * prints its name on the JVM's System.out, as "engine: Class.method", and returns the plainest
 * value that lets the caller go on (nothing, false, 0, an empty string, map or array, or null);
 * the device checks behind a newsfeed video answer for this machine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void say(JNIEnv *env, const char *name)
{
    char line[256];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, field);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    snprintf(line, sizeof line, "engine: %s", name);
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Arguments past the first two are left unread: the caller passes them and cleans them up. */
#define V(f, n) JNIEXPORT void JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); }
#define Z(f, n) JNIEXPORT jboolean JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return JNI_FALSE; }
#define I(f, n) JNIEXPORT jlong JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return 0; }
#define F(f, n) JNIEXPORT jdouble JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return 0; }
#define S(f, n) JNIEXPORT jstring JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return (*e)->NewStringUTF(e, ""); }
#define O(f, n) JNIEXPORT jobject JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return NULL; }

static jobject emptyMap(JNIEnv *e)
{
    jclass map = (*e)->FindClass(e, "java/util/HashMap");
    return (*e)->NewObject(e, map, (*e)->GetMethodID(e, map, "<init>", "()V"));
}
#define M(f, n) JNIEXPORT jobject JNICALL Java_##f(JNIEnv *e, jobject o) { say(e, n); return emptyMap(e); }

JNIEXPORT jobjectArray JNICALL Java_com_velsavio_ads_ulam_utilities_AdapterInitialisationParametersCompanion_getCppZoneIds(JNIEnv *e, jobject o)
{
    say(e, "AdapterInitialisationParametersCompanion.getCppZoneIds");
    return (*e)->NewObjectArray(e, 0, (*e)->FindClass(e, "java/lang/String"), NULL);
}
M(com_velsavio_ads_ulam_utilities_AdapterInitialisationParametersCompanion_getCppInitialisationParams, "AdapterInitialisationParametersCompanion.getCppInitialisationParams")
M(com_velsavio_ads_ulam_utilities_AdapterShowParametersCompanion_getCppCustomParameters, "AdapterShowParametersCompanion.getCppCustomParameters")
S(com_velsavio_ads_ulam_utilities_AdapterInitialisationParametersCompanion_getCppAppKey, "AdapterInitialisationParametersCompanion.getCppAppKey")
S(com_velsavio_ads_ulam_utilities_AdapterLoadParametersCompanion_getCPPReward, "AdapterLoadParametersCompanion.getCPPReward")
S(com_velsavio_ads_ulam_utilities_AdapterLoadParametersCompanion_getCPPUserId, "AdapterLoadParametersCompanion.getCPPUserId")
S(com_velsavio_ads_ulam_utilities_AdapterLoadParametersCompanion_getCppPlacementId, "AdapterLoadParametersCompanion.getCppPlacementId")
S(com_velsavio_ads_ulam_utilities_AdapterShowParametersCompanion_getCPPUserId, "AdapterShowParametersCompanion.getCPPUserId")
S(com_velsavio_ads_ulam_utilities_AdapterShowParametersCompanion_getCppPlacementId, "AdapterShowParametersCompanion.getCppPlacementId")
/* Prints the id and result too, which is how the audio player reports what it loaded. */
JNIEXPORT void JNICALL Java_com_velsavio_audio_MediaPlayerWrapper_nativeOnSoundLoaded(JNIEnv *e, jclass c, jint storage, jstring path, jint id, jboolean success)
{
    char line[96];
    snprintf(line, sizeof line, "MediaPlayerWrapper.nativeOnSoundLoaded id=%d success=%s", (int)id, success ? "true" : "false");
    say(e, line);
}
V(com_velsavio_audio_Support_nativeOnPause, "Support.nativeOnPause")
V(com_velsavio_audio_Support_nativeOnResume, "Support.nativeOnResume")
V(com_velsavio_audio_Support_nativeSetAudioDeviceInfo, "Support.nativeSetAudioDeviceInfo")
V(com_velsavio_input_BackButtonHandler_nativeKeyEvent, "BackButtonHandler.nativeKeyEvent")
V(com_velsavio_input_InputManager_mouseEvent, "InputManager.mouseEvent")
V(com_velsavio_input_InputManager_scrollWheelEvent, "InputManager.scrollWheelEvent")
V(com_velsavio_input_MCInput_nativeTouchesBegin, "MCInput.nativeTouchesBegin")
V(com_velsavio_input_MCInput_nativeTouchesCancel, "MCInput.nativeTouchesCancel")
V(com_velsavio_input_MCInput_nativeTouchesEnd, "MCInput.nativeTouchesEnd")
V(com_velsavio_input_MCInput_nativeTouchesMove, "MCInput.nativeTouchesMove")
V(com_velsavio_nativeJNI_CocoJNI_MsetIsRetina, "CocoJNI.MsetIsRetina")
V(com_velsavio_nativeJNI_CocoJNI_Mrun, "CocoJNI.Mrun")
V(com_velsavio_nativeJNI_ClearRenderer_nativeInit, "ClearRenderer.nativeInit")
V(com_velsavio_nativeJNI_ClearRenderer_nativeOnPause, "ClearRenderer.nativeOnPause")
V(com_velsavio_nativeJNI_ClearRenderer_nativeOnResume, "ClearRenderer.nativeOnResume")
V(com_velsavio_nativeJNI_ClearRenderer_nativeOnSurfaceChanged, "ClearRenderer.nativeOnSurfaceChanged")
V(com_velsavio_nativeJNI_ClearRenderer_nativeRender, "ClearRenderer.nativeRender")
V(com_velsavio_newsfeed_NewsfeedActivity_newsfeedBoardDidAppear, "NewsfeedActivity.newsfeedBoardDidAppear")
V(com_velsavio_newsfeed_NewsfeedActivity_newsfeedBoardDidDisappear, "NewsfeedActivity.newsfeedBoardDidDisappear")
V(com_velsavio_newsfeed_NewsfeedActivity_newsfeedBoardWillAppear, "NewsfeedActivity.newsfeedBoardWillAppear")
V(com_velsavio_newsfeed_NewsfeedActivity_newsfeedBoardWillDisappear, "NewsfeedActivity.newsfeedBoardWillDisappear")
V(com_velsavio_newsfeed_NewsfeedActivity_showMoreGames, "NewsfeedActivity.showMoreGames")
V(com_velsavio_newsfeed_NewsfeedMediaManager_newsfeedFinishedShowingVideo, "NewsfeedMediaManager.newsfeedFinishedShowingVideo")
V(com_velsavio_newsfeed_NewsfeedMediaManager_newsfeedWillShowVideo, "NewsfeedMediaManager.newsfeedWillShowVideo")
V(com_velsavio_newsfeed_NewsfeedMessage_onPreloadComplete, "NewsfeedMessage.onPreloadComplete")
V(com_velsavio_splashscreen_SplashScreen_updateStatus, "SplashScreen.updateStatus")
V(com_velsavio_windowmanager_NativeWindowRenderer_nClearSurface, "NativeWindowRenderer.nClearSurface")
V(com_velsavio_windowmanager_NativeWindowRenderer_nInit, "NativeWindowRenderer.nInit")
V(com_velsavio_windowmanager_NativeWindowRenderer_nSetAutoSwapInterval, "NativeWindowRenderer.nSetAutoSwapInterval")
V(com_velsavio_windowmanager_NativeWindowRenderer_nSetPreference, "NativeWindowRenderer.nSetPreference")
V(com_velsavio_windowmanager_NativeWindowRenderer_nSetSurface, "NativeWindowRenderer.nSetSurface")
V(com_velsavio_windowmanager_NativeWindowRenderer_nStart, "NativeWindowRenderer.nStart")
V(com_velsavio_windowmanager_NativeWindowRenderer_nStop, "NativeWindowRenderer.nStop")
V(com_velsavio_windowmanager_NativeWindowRenderer_nativeTouchesBegin, "NativeWindowRenderer.nativeTouchesBegin")
V(com_velsavio_windowmanager_NativeWindowRenderer_nativeTouchesCancel, "NativeWindowRenderer.nativeTouchesCancel")
V(com_velsavio_windowmanager_NativeWindowRenderer_nativeTouchesEnd, "NativeWindowRenderer.nativeTouchesEnd")
V(com_velsavio_windowmanager_NativeWindowRenderer_nativeTouchesMove, "NativeWindowRenderer.nativeTouchesMove")
V(com_velsavio_windowmanager_NativeWindowRenderer_onChoreographer, "NativeWindowRenderer.onChoreographer")
Z(com_velsavio_ads_ulam_utilities_AdapterInitialisationParametersCompanion_getCppUseInterstitials, "AdapterInitialisationParametersCompanion.getCppUseInterstitials")
Z(com_velsavio_ads_ulam_utilities_AdapterInitialisationParametersCompanion_getCppUseRewardedVideos, "AdapterInitialisationParametersCompanion.getCppUseRewardedVideos")

/* Appends a Java string, or "null", to the line. */
static void append(JNIEnv *e, char *line, size_t size, jstring s)
{
    const char *chars = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    snprintf(line + strlen(line), size - strlen(line), "%s", chars ? chars : "null");
    if (chars)
        (*e)->ReleaseStringUTFChars(e, s, chars);
}

/*
 * Prints the call with the arguments that types names, one letter each: s a String, i an int, z a
 * boolean, a a String[] (joined with commas), o any other object (its toString). This is how the purchase results show what they carry.
 */
static void tell(JNIEnv *e, const char *name, const char *types, ...)
{
    char line[1024];
    va_list args;
    va_start(args, types);
    snprintf(line, sizeof line, "%s", name);
    for (; *types; types++)
    {
        strncat(line, " ", sizeof line - strlen(line) - 1);
        if (*types == 's')
            append(e, line, sizeof line, va_arg(args, jstring));
        else if (*types == 'i')
            snprintf(line + strlen(line), sizeof line - strlen(line), "%d", (int)va_arg(args, jint));
        else if (*types == 'o')
        {
            jobject o = va_arg(args, jobject);
            jmethodID toString = (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Object"), "toString", "()Ljava/lang/String;");
            append(e, line, sizeof line, o ? (*e)->CallObjectMethod(e, o, toString) : NULL);
        }
        else if (*types == 'd')
            snprintf(line + strlen(line), sizeof line - strlen(line), "%g", va_arg(args, double));
        else if (*types == 'j')
            snprintf(line + strlen(line), sizeof line - strlen(line), "%lld", (long long)va_arg(args, jlong));
        else if (*types == 'z')
            strncat(line, va_arg(args, int) ? "true" : "false", sizeof line - strlen(line) - 1);
        else
        {
            jobjectArray array = va_arg(args, jobjectArray);
            jsize count = array ? (*e)->GetArrayLength(e, array) : 0;
            strncat(line, "[", sizeof line - strlen(line) - 1);
            for (jsize i = 0; i < count; i++)
            {
                if (i)
                    strncat(line, ",", sizeof line - strlen(line) - 1);
                append(e, line, sizeof line, (*e)->GetObjectArrayElement(e, array, i));
            }
            strncat(line, "]", sizeof line - strlen(line) - 1);
        }
    }
    va_end(args);
    say(e, line);
}

#define BRIDGE(m) JNIEXPORT void JNICALL Java_com_velsavio_mcinapppurchases_MCInAppPurchasesNativeBridge_##m
#define BRIDGE_NAME(m) "MCInAppPurchasesNativeBridge." #m
BRIDGE(finishPurchaseCompleteNative)(JNIEnv *e, jclass c, jstring id) { tell(e, BRIDGE_NAME(finishPurchaseCompleteNative), "s", id); }
BRIDGE(finishPurchaseFailedNative)(JNIEnv *e, jclass c, jstring id, jstring error) { tell(e, BRIDGE_NAME(finishPurchaseFailedNative), "ss", id, error); }
BRIDGE(purchaseCancelledNative)(JNIEnv *e, jclass c, jstring id) { tell(e, BRIDGE_NAME(purchaseCancelledNative), "s", id); }
BRIDGE(purchaseCompleteNative)(JNIEnv *e, jclass c, jstring token, jstring id, jstring receipt, jstring signature, jstring order, jdouble date, jdouble expiry, jboolean restore, jboolean pending)
{ tell(e, BRIDGE_NAME(purchaseCompleteNative), "sszz", id, order, restore, pending); }
BRIDGE(purchaseFailedNative)(JNIEnv *e, jclass c, jstring id, jint code, jstring message) { tell(e, BRIDGE_NAME(purchaseFailedNative), "sis", id, code, message); }
BRIDGE(purchaseRestoredNative)(JNIEnv *e, jclass c, jstring token, jstring id, jstring receipt, jstring signature, jstring order, jdouble date, jdouble expiry, jboolean restore, jboolean pending)
{ tell(e, BRIDGE_NAME(purchaseRestoredNative), "sszz", id, order, restore, pending); }
BRIDGE(registerProductsCompleteNative)(JNIEnv *e, jclass c, jstring list) { tell(e, BRIDGE_NAME(registerProductsCompleteNative), "s", list); }
BRIDGE(registerProductsFailedNative)(JNIEnv *e, jclass c, jstring list) { tell(e, BRIDGE_NAME(registerProductsFailedNative), "s", list); }
BRIDGE(restorePurchasesCompleteNative)(JNIEnv *e, jclass c) { tell(e, BRIDGE_NAME(restorePurchasesCompleteNative), ""); }
BRIDGE(restorePurchasesFailedNative)(JNIEnv *e, jclass c, jstring error) { tell(e, BRIDGE_NAME(restorePurchasesFailedNative), "s", error); }

#define PURCHASES(m) Java_com_velsavio_inapppurchases_MCInAppPurchases_##m
/* Every SKU that it is asked about is a consumable. */
JNIEXPORT jobjectArray JNICALL PURCHASES(getConsumableSkus)(JNIEnv *e, jclass c, jobjectArray skus)
{
    tell(e, "MCInAppPurchases.getConsumableSkus", "a", skus);
    return skus;
}
JNIEXPORT void JNICALL PURCHASES(onConsumeStart)(JNIEnv *e, jclass c) { tell(e, "MCInAppPurchases.onConsumeStart", ""); }
JNIEXPORT void JNICALL PURCHASES(onConsumeFinish)(JNIEnv *e, jclass c) { tell(e, "MCInAppPurchases.onConsumeFinish", ""); }
JNIEXPORT void JNICALL PURCHASES(onPurchaseResponse)(JNIEnv *e, jclass c, jint response, jstring product, jstring order, jstring user, jstring receipt, jstring payload, jstring signature)
{ tell(e, "MCInAppPurchases.onPurchaseResponse", "is", response, product); }
JNIEXPORT void JNICALL PURCHASES(onPurchasesRestoredResult)(JNIEnv *e, jclass c, jboolean success, jobjectArray products, jobjectArray orders, jobjectArray users, jobjectArray receipts, jobjectArray payloads, jobjectArray signatures)
{ tell(e, "MCInAppPurchases.onPurchasesRestoredResult", "za", success, products); }
JNIEXPORT void JNICALL PURCHASES(onRegisterProviderResult)(JNIEnv *e, jclass c, jboolean success, jobjectArray failed)
{ tell(e, "MCInAppPurchases.onRegisterProviderResult", "za", success, failed); }
JNIEXPORT void JNICALL Java_com_velsavio_mcuseracquisition_MCAdjustWrapper_attributionChanged(JNIEnv *e, jclass c, jlong callback, jlong userData,
    jstring trackerToken, jstring trackerName, jstring network, jstring campaign, jstring adGroup, jstring creative, jstring clickLabel, jstring adid)
{ tell(e, "MCAdjustWrapper.attributionChanged", "ss", trackerName, network); }
JNIEXPORT void JNICALL Java_com_velsavio_mcuseracquisition_MCAdjustWrapper_purchaseVerified(JNIEnv *e, jclass c, jstring sku, jstring token, jstring payload,
    jlong callback, jlong userData, jstring state, jlong statusCode, jstring message)
{ tell(e, "MCAdjustWrapper.purchaseVerified", "ss", sku, state); }
JNIEXPORT void JNICALL Java_com_velsavio_mcuseracquisition_MCAppsFlyerWrapper_purchaseVerified(JNIEnv *e, jclass c, jstring sku, jstring token, jstring payload,
    jlong callback, jlong userData, jstring state, jlong statusCode, jstring message)
{ tell(e, "MCAppsFlyerWrapper.purchaseVerified", "ss", sku, state); }

#define FACEBOOK(c, m) JNIEXPORT void JNICALL Java_com_velsavio_facebook_##c##_##m
FACEBOOK(LoginModule, nativeOnSuccess)(JNIEnv *e, jclass c, jobject result) { tell(e, "LoginModule.nativeOnSuccess", ""); }
FACEBOOK(LoginModule, nativeOnCancel)(JNIEnv *e, jclass c) { tell(e, "LoginModule.nativeOnCancel", ""); }
FACEBOOK(LoginModule, nativeOnError)(JNIEnv *e, jclass c, jstring message) { tell(e, "LoginModule.nativeOnError", "s", message); }
FACEBOOK(ShareModule, nativeOnSuccess)(JNIEnv *e, jclass c) { tell(e, "ShareModule.nativeOnSuccess", ""); }
FACEBOOK(ShareModule, nativeOnCancel)(JNIEnv *e, jclass c) { tell(e, "ShareModule.nativeOnCancel", ""); }
FACEBOOK(ShareModule, nativeOnError)(JNIEnv *e, jclass c, jstring message) { tell(e, "ShareModule.nativeOnError", "s", message); }
FACEBOOK(GameRequestModule, onNativeSuccess)(JNIEnv *e, jclass c, jstring requestId, jobject recipients)
{ tell(e, "GameRequestModule.onNativeSuccess", "so", requestId, recipients); }
FACEBOOK(GameRequestModule, onNativeFailure)(JNIEnv *e, jclass c, jboolean cancelled, jstring message)
{ tell(e, "GameRequestModule.onNativeFailure", "zs", cancelled, message); }
FACEBOOK(GraphRequestModule, nativeOnGraphRequestResponseSuccess)(JNIEnv *e, jclass c, jstring json, jint callbackId)
{ tell(e, "GraphRequestModule.nativeOnGraphRequestResponseSuccess", "si", json, callbackId); }
FACEBOOK(GraphRequestModule, nativeOnGraphRequestResponseFailure)(JNIEnv *e, jclass c, jstring json, jstring category, jint code, jint subCode,
    jstring message, jint callbackId)
{ tell(e, "GraphRequestModule.nativeOnGraphRequestResponseFailure", "ssiisi", json, category, code, subCode, message, callbackId); }

#define ULAM(m) JNIEXPORT void JNICALL Java_com_velsavio_ads_ulam_GenericAdapter_##m
#define ULAM_EVENT(m) ULAM(m)(JNIEnv *e, jclass c, jstring placementId, jstring network) { tell(e, "GenericAdapter." #m, "ss", placementId, network); }
#define ULAM_ERROR(m) ULAM(m)(JNIEnv *e, jclass c, jstring error, jstring placementId, jstring network) { tell(e, "GenericAdapter." #m, "sss", error, placementId, network); }
ULAM(onNetworkSDKInitialised)(JNIEnv *e, jclass c, jstring network, jboolean success, jdouble seconds) { tell(e, "GenericAdapter.onNetworkSDKInitialised", "szd", network, success, seconds); }
ULAM_EVENT(onInterstitialLoaded)
ULAM_ERROR(onInterstitialFailedToLoad)
ULAM_EVENT(onInterstitialShown)
ULAM_ERROR(onInterstitialFailedToShow)
ULAM_EVENT(onInterstitialClicked)
ULAM_EVENT(onInterstitialDismissed)
ULAM_EVENT(onInterstitialExpired)
ULAM_EVENT(onRewardedVideoLoaded)
ULAM_ERROR(onRewardedVideoFailedToLoad)
ULAM_EVENT(onRewardedVideoShown)
ULAM_ERROR(onRewardedVideoFailedToShow)
ULAM_EVENT(onRewardedVideoClicked)
ULAM_EVENT(onRewardedVideoDismissed)
ULAM_EVENT(onRewardedVideoExpired)
ULAM(onRewardedVideoRewarded)(JNIEnv *e, jclass c, jstring placementId, jstring rewardName, jint rewardAmount, jstring network)
{ tell(e, "GenericAdapter.onRewardedVideoRewarded", "ssis", placementId, rewardName, rewardAmount, network); }

/* The AdTiming and MoPub adapters report to the native object that nativeIdentifier names. */
#define ADAPTER(c, m) JNIEXPORT void JNICALL Java_com_velsavio_ads_ulam_##c##_##m
#define ADAPTER_EVENT(c, m) ADAPTER(c, m)(JNIEnv *e, jclass k, jstring id) { tell(e, #c "." #m, "s", id); }
#define ADAPTER_ERROR(c, m) ADAPTER(c, m)(JNIEnv *e, jclass k, jstring id, jstring error) { tell(e, #c "." #m, "ss", id, error); }
#define ADAPTER_CALLBACKS(c) \
    ADAPTER_EVENT(c, onInterstitialDidLoad) ADAPTER_ERROR(c, onInterstitialDidFailToLoadWithError) \
    ADAPTER_EVENT(c, onInterstitialDidOpen) ADAPTER_ERROR(c, onInterstitialDidFailToShowWithError) \
    ADAPTER_EVENT(c, onInterstitialDidClick) ADAPTER_EVENT(c, onInterstitialDidClose) \
    ADAPTER_EVENT(c, onRewardedVideoDidLoad) ADAPTER_ERROR(c, onRewardedVideoDidFailToLoadWithError) \
    ADAPTER_EVENT(c, onRewardedVideoDidOpen) ADAPTER_ERROR(c, onRewardedVideoDidFailToShowWithError) \
    ADAPTER_EVENT(c, onRewardedVideoDidClick) ADAPTER_EVENT(c, onRewardedVideoDidClose) \
    ADAPTER(c, onRewardedVideoDidReward)(JNIEnv *e, jclass k, jstring id, jstring label, jint amount) \
    { tell(e, #c ".onRewardedVideoDidReward", "ssi", id, label, amount); }
ADAPTER_CALLBACKS(AdTimingAdapter)
ADAPTER_CALLBACKS(MoPubAdapter)

#define KEYBOARD(m) JNIEXPORT void JNICALL Java_com_velsavio_keyboard_Keyboard_##m
#define KEYBOARD_TEXT(m) KEYBOARD(m)(JNIEnv *e, jclass c, jstring text) { tell(e, "Keyboard." #m, "s", text); }
KEYBOARD(CaretPositionChangedCallback)(JNIEnv *e, jclass c, jstring text, jint caretPosition) { tell(e, "Keyboard.CaretPositionChangedCallback", "si", text, caretPosition); }
KEYBOARD(KeyboardHeightChangedCallback)(JNIEnv *e, jclass c, jfloat height, jfloat width) { tell(e, "Keyboard.KeyboardHeightChangedCallback", "dd", (double)height, (double)width); }
KEYBOARD_TEXT(TextUpdatedCallback)
KEYBOARD_TEXT(TextEnteredCallback)
KEYBOARD_TEXT(TextCanceledCallback)

#define BACON(m) JNIEXPORT void JNICALL Java_com_velsavio_baconcppwrapper_BaconWrapper_##m
BACON(onRequestConsentFinished)(JNIEnv *e, jobject o, jboolean given) { tell(e, "BaconWrapper.onRequestConsentFinished", "z", given); }
BACON(onRequestConsentFailed)(JNIEnv *e, jobject o, jint code, jstring message) { tell(e, "BaconWrapper.onRequestConsentFailed", "is", code, message); }
BACON(onConsentDialogLoaded)(JNIEnv *e, jobject o) { tell(e, "BaconWrapper.onConsentDialogLoaded", ""); }
BACON(onConsentDialogFailed)(JNIEnv *e, jobject o, jint code, jstring message) { tell(e, "BaconWrapper.onConsentDialogFailed", "is", code, message); }
BACON(onManageConsentFinished)(JNIEnv *e, jobject o, jboolean given) { tell(e, "BaconWrapper.onManageConsentFinished", "z", given); }
BACON(onManageConsentFailed)(JNIEnv *e, jobject o, jint code, jstring message) { tell(e, "BaconWrapper.onManageConsentFailed", "is", code, message); }

#define NOTIFICATION(m) JNIEXPORT void JNICALL Java_com_velsavio_notifications_MCNotification_##m
NOTIFICATION(gotRegistrationToken)(JNIEnv *e, jclass c, jstring token, jlong callback) { tell(e, "MCNotification.gotRegistrationToken", "s", token); }
NOTIFICATION(onReceivedLocalNotification)(JNIEnv *e, jclass c, jstring data, jboolean launch)
{ tell(e, "MCNotification.onReceivedLocalNotification", "sz", data, launch); }
NOTIFICATION(onReceivedPushNotification)(JNIEnv *e, jclass c, jstring data, jboolean launch)
{ tell(e, "MCNotification.onReceivedPushNotification", "sz", data, launch); }

/* The device checks behind a newsfeed video answer for this machine, as the engine does. */
#define NEWSFEED(c, m) Java_com_velsavio_newsfeed_##c##_##m
JNIEXPORT jlong JNICALL NEWSFEED(NewsfeedMediaManager, getMemorySize)(JNIEnv *e, jobject o)
{ say(e, "NewsfeedMediaManager.getMemorySize"); return (jlong)sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE); }
JNIEXPORT jint JNICALL NEWSFEED(NewsfeedMediaManager, getNumberOfCpuCores)(JNIEnv *e, jobject o)
{ say(e, "NewsfeedMediaManager.getNumberOfCpuCores"); return (jint)sysconf(_SC_NPROCESSORS_ONLN); }
JNIEXPORT jstring JNICALL NEWSFEED(NewsfeedMediaManager, getOSVersion)(JNIEnv *e, jobject o)
{
    jclass version = (*e)->FindClass(e, "android/os/Build$VERSION");
    say(e, "NewsfeedMediaManager.getOSVersion");
    return (*e)->GetStaticObjectField(e, version, (*e)->GetStaticFieldID(e, version, "RELEASE", "Ljava/lang/String;"));
}
JNIEXPORT void JNICALL NEWSFEED(NewsfeedActivity, newsfeedMessageGetItPressed)(JNIEnv *e, jobject o, jint id)
{ tell(e, "NewsfeedActivity.newsfeedMessageGetItPressed", "i", id); }
JNIEXPORT void JNICALL NEWSFEED(NewsfeedView, newsfeedMessageDisplayed)(JNIEnv *e, jobject o, jint id)
{ tell(e, "NewsfeedView.newsfeedMessageDisplayed", "i", id); }

/* The ad wrappers' callbacks print what they carry. */
#define ADS(p, c, m) JNIEXPORT void JNICALL Java_com_velsavio_ads_##p##_##c##_##m
ADS(admob, AdMobBannersWrapper, onBannerLoaded)(JNIEnv *e, jobject o, jstring adPlacementIdentifier, jstring networkName) { tell(e, "AdMobBannersWrapper.onBannerLoaded", "ss", adPlacementIdentifier, networkName); }
ADS(admob, AdMobBannersWrapper, onBannerLoadFailed)(JNIEnv *e, jobject o, jstring adPlacementIdentifier, jstring networkName, jstring errorMessage) { tell(e, "AdMobBannersWrapper.onBannerLoadFailed", "sss", adPlacementIdentifier, networkName, errorMessage); }
ADS(admob, AdMobBannersWrapper, onBannerClicked)(JNIEnv *e, jobject o, jstring adPlacementIdentifier, jstring networkName) { tell(e, "AdMobBannersWrapper.onBannerClicked", "ss", adPlacementIdentifier, networkName); }
ADS(admob, AdMobBannersWrapper, onBannerDismissed)(JNIEnv *e, jobject o, jstring adPlacementIdentifier, jstring networkName) { tell(e, "AdMobBannersWrapper.onBannerDismissed", "ss", adPlacementIdentifier, networkName); }
ADS(admob, AdMobBannersWrapper, onBannerShown)(JNIEnv *e, jobject o, jstring adPlacementIdentifier, jstring networkName) { tell(e, "AdMobBannersWrapper.onBannerShown", "ss", adPlacementIdentifier, networkName); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialLoadFailed)(JNIEnv *e, jobject o, jstring adNetwork, jstring errorDescription) { tell(e, "AdMobInterstitialWrapper.onInterstitialLoadFailed", "ss", adNetwork, errorDescription); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialLoaded)(JNIEnv *e, jobject o, jstring adNetwork) { tell(e, "AdMobInterstitialWrapper.onInterstitialLoaded", "s", adNetwork); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialShowFailed)(JNIEnv *e, jobject o, jstring adNetwork, jstring errorDescription) { tell(e, "AdMobInterstitialWrapper.onInterstitialShowFailed", "ss", adNetwork, errorDescription); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialDismissed)(JNIEnv *e, jobject o, jstring adNetwork) { tell(e, "AdMobInterstitialWrapper.onInterstitialDismissed", "s", adNetwork); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialShown)(JNIEnv *e, jobject o, jstring adNetwork) { tell(e, "AdMobInterstitialWrapper.onInterstitialShown", "s", adNetwork); }
ADS(admob, AdMobInterstitialWrapper, onInterstitialImpressionRevenue)(JNIEnv *e, jobject o, jstring adNetwork, jstring adUnit, jstring currencyCode, jdouble revenue) { tell(e, "AdMobInterstitialWrapper.onInterstitialImpressionRevenue", "sssd", adNetwork, adUnit, currencyCode, revenue); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoPlayFailure)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork, jstring errorDesc) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoPlayFailure", "sss", uniqueIdentifier, adNetwork, errorDesc); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoLoadFailure)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork, jstring errorDesc) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoLoadFailure", "sss", uniqueIdentifier, adNetwork, errorDesc); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoLoadSuccess)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoLoadSuccess", "ss", uniqueIdentifier, adNetwork); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoStarted)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoStarted", "ss", uniqueIdentifier, adNetwork); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoClosed)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoClosed", "ss", uniqueIdentifier, adNetwork); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoCompleted)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork, jstring customId, jint customValue) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoCompleted", "sssi", uniqueIdentifier, adNetwork, customId, customValue); }
ADS(admob, AdMobRewardedVideosWrapper, onRewardedVideoImpressionRevenue)(JNIEnv *e, jobject o, jstring uniqueIdentifier, jstring adNetwork, jstring adUnitId, jstring currencyCode, jdouble revenue) { tell(e, "AdMobRewardedVideosWrapper.onRewardedVideoImpressionRevenue", "ssssd", uniqueIdentifier, adNetwork, adUnitId, currencyCode, revenue); }
ADS(admob, AdMobWrapper, onSDKInitialized)(JNIEnv *e, jobject o) { tell(e, "AdMobWrapper.onSDKInitialized", ""); }
ADS(admost, AdMostWrapper, onSDKInitialized)(JNIEnv *e, jobject o) { tell(e, "AdMostWrapper.onSDKInitialized", ""); }
ADS(clickreporting, GestureSignalTracker, onClick)(JNIEnv *e, jobject o, jfloat x, jfloat y) { tell(e, "GestureSignalTracker.onClick", "dd", x, y); }
ADS(clickreporting, UrlOpenSignalTracker, onInternalWebViewAppear)(JNIEnv *e, jobject o) { tell(e, "UrlOpenSignalTracker.onInternalWebViewAppear", ""); }
ADS(clickreporting, UrlOpenSignalTracker, onUrlOpen)(JNIEnv *e, jobject o) { tell(e, "UrlOpenSignalTracker.onUrlOpen", ""); }
ADS(ironsource, IronSourceBannersWrapper, onBannerLoaded)(JNIEnv *e, jobject o, jstring unityAdPlacement, jstring network) { tell(e, "IronSourceBannersWrapper.onBannerLoaded", "ss", unityAdPlacement, network); }
ADS(ironsource, IronSourceBannersWrapper, onBannerLoadFailed)(JNIEnv *e, jobject o, jstring unityAdPlacement, jstring network, jstring errorMessage) { tell(e, "IronSourceBannersWrapper.onBannerLoadFailed", "sss", unityAdPlacement, network, errorMessage); }
ADS(ironsource, IronSourceBannersWrapper, onBannerClicked)(JNIEnv *e, jobject o, jstring unityAdPlacement, jstring network) { tell(e, "IronSourceBannersWrapper.onBannerClicked", "ss", unityAdPlacement, network); }
ADS(ironsource, IronSourceBannersWrapper, onBannerShown)(JNIEnv *e, jobject o, jstring unityAdPlacement, jstring network) { tell(e, "IronSourceBannersWrapper.onBannerShown", "ss", unityAdPlacement, network); }
ADS(ironsource, IronSourceBannersWrapper, onBannerDismissed)(JNIEnv *e, jobject o, jstring unityAdPlacement, jstring network) { tell(e, "IronSourceBannersWrapper.onBannerDismissed", "ss", unityAdPlacement, network); }
ADS(ironsource, IronSourceInterstitialsWrapper, onInterstitialLoaded)(JNIEnv *e, jobject o, jstring network) { tell(e, "IronSourceInterstitialsWrapper.onInterstitialLoaded", "s", network); }
ADS(ironsource, IronSourceInterstitialsWrapper, onInterstitialLoadFailed)(JNIEnv *e, jobject o, jstring network, jstring errorMessage) { tell(e, "IronSourceInterstitialsWrapper.onInterstitialLoadFailed", "ss", network, errorMessage); }
ADS(ironsource, IronSourceInterstitialsWrapper, onInterstitialClicked)(JNIEnv *e, jobject o, jstring network) { tell(e, "IronSourceInterstitialsWrapper.onInterstitialClicked", "s", network); }
ADS(ironsource, IronSourceInterstitialsWrapper, onInterstitialShown)(JNIEnv *e, jobject o, jstring network) { tell(e, "IronSourceInterstitialsWrapper.onInterstitialShown", "s", network); }
ADS(ironsource, IronSourceInterstitialsWrapper, onInterstitialDismissed)(JNIEnv *e, jobject o, jstring network) { tell(e, "IronSourceInterstitialsWrapper.onInterstitialDismissed", "s", network); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoHasChangedAvailability)(JNIEnv *e, jobject o, jstring networkName, jboolean available) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoHasChangedAvailability", "sz", networkName, available); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidStart)(JNIEnv *e, jobject o, jstring networkName) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidStart", "s", networkName); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidEnd)(JNIEnv *e, jobject o, jstring networkName) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidEnd", "s", networkName); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidClose)(JNIEnv *e, jobject o, jstring networkName) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidClose", "s", networkName); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidOpen)(JNIEnv *e, jobject o, jstring networkName) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidOpen", "s", networkName); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidClick)(JNIEnv *e, jobject o, jstring networkName, jstring placementId) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidClick", "ss", networkName, placementId); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onDidReceiveRewardForPlacement)(JNIEnv *e, jobject o, jstring networkName, jstring placementId, jstring rewardName, jint rewardAmount) { tell(e, "IronSourceRewardedVideosWrapper.onDidReceiveRewardForPlacement", "sssi", networkName, placementId, rewardName, rewardAmount); }
ADS(ironsource, IronSourceRewardedVideosWrapper, onRewardedVideoDidFailToShowWithError)(JNIEnv *e, jobject o, jstring networkName, jstring errorMessage) { tell(e, "IronSourceRewardedVideosWrapper.onRewardedVideoDidFailToShowWithError", "ss", networkName, errorMessage); }
ADS(ironsource, IronSourceRewardedVideosWrapper, callSDKInitializedCallback)(JNIEnv *e, jobject o) { tell(e, "IronSourceRewardedVideosWrapper.callSDKInitializedCallback", ""); }
ADS(ironsource, IronSourceWrapper, onInterstitialImpressionRegistered)(JNIEnv *e, jobject o, jstring networkName, jstring adUnit, jstring currencyCode, jdouble revenue) { tell(e, "IronSourceWrapper.onInterstitialImpressionRegistered", "sssd", networkName, adUnit, currencyCode, revenue); }
ADS(ironsource, IronSourceWrapper, onRewardedVideoImpressionRegistered)(JNIEnv *e, jobject o, jstring networkName, jstring adUnit, jstring currencyCode, jdouble revenue) { tell(e, "IronSourceWrapper.onRewardedVideoImpressionRegistered", "sssd", networkName, adUnit, currencyCode, revenue); }
ADS(ironsource, IronSourceWrapper, onBannerImpressionRegistered)(JNIEnv *e, jobject o, jstring networkName, jstring adUnit, jstring currencyCode, jdouble revenue) { tell(e, "IronSourceWrapper.onBannerImpressionRegistered", "sssd", networkName, adUnit, currencyCode, revenue); }
ADS(ironsource, IronSourceWrapper, callSDKInitializedCallback)(JNIEnv *e, jobject o) { tell(e, "IronSourceWrapper.callSDKInitializedCallback", ""); }
ADS(mopub, MoPubInterstitialWrapper, onInterstitialLoaded)(JNIEnv *e, jobject o, jlong nativeReference, jstring networkName) { tell(e, "MoPubInterstitialWrapper.onInterstitialLoaded", "js", nativeReference, networkName); }
ADS(mopub, MoPubInterstitialWrapper, onInterstitialLoadFailed)(JNIEnv *e, jobject o, jlong nativeReference, jstring networkName, jstring errorMessage) { tell(e, "MoPubInterstitialWrapper.onInterstitialLoadFailed", "jss", nativeReference, networkName, errorMessage); }
ADS(mopub, MoPubInterstitialWrapper, onInterstitialShown)(JNIEnv *e, jobject o, jlong nativeReference, jstring networkName) { tell(e, "MoPubInterstitialWrapper.onInterstitialShown", "js", nativeReference, networkName); }
ADS(mopub, MoPubInterstitialWrapper, onInterstitialClicked)(JNIEnv *e, jobject o, jlong nativeReference, jstring networkName) { tell(e, "MoPubInterstitialWrapper.onInterstitialClicked", "js", nativeReference, networkName); }
ADS(mopub, MoPubInterstitialWrapper, onInterstitialDismissed)(JNIEnv *e, jobject o, jlong nativeReference, jstring networkName) { tell(e, "MoPubInterstitialWrapper.onInterstitialDismissed", "js", nativeReference, networkName); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoLoadSuccess)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoLoadSuccess", "ss", adUnitId, networkName); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoLoadFailure)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName, jstring errorCode) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoLoadFailure", "sss", adUnitId, networkName, errorCode); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoStarted)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoStarted", "ss", adUnitId, networkName); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoPlaybackError)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName, jstring errorCode) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoPlaybackError", "sss", adUnitId, networkName, errorCode); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoClicked)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoClicked", "ss", adUnitId, networkName); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoClosed)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoClosed", "ss", adUnitId, networkName); }
ADS(mopub, MoPubRewardedVideosWrapper, onRewardedVideoCompleted)(JNIEnv *e, jobject o, jstring adUnitId, jstring networkName, jstring label, jint amount) { tell(e, "MoPubRewardedVideosWrapper.onRewardedVideoCompleted", "sssi", adUnitId, networkName, label, amount); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallShown)(JNIEnv *e, jobject o, jstring placementName, jstring networkName) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallShown", "ss", placementName, networkName); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallRewarded)(JNIEnv *e, jobject o, jstring placementName, jstring networkName, jstring itemId, jint quantity) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallRewarded", "sssi", placementName, networkName, itemId, quantity); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallLoadFailure)(JNIEnv *e, jobject o, jstring placementName, jstring networkName, jstring errorMessage) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallLoadFailure", "sss", placementName, networkName, errorMessage); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallLoadSuccess)(JNIEnv *e, jobject o, jstring placementName, jstring networkName) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallLoadSuccess", "ss", placementName, networkName); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallClosed)(JNIEnv *e, jobject o, jstring placementId, jstring networkName) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallClosed", "ss", placementId, networkName); }
ADS(tapjoy, TapjoyOfferwallsWrapper, onOfferwallClicked)(JNIEnv *e, jobject o, jstring placementName, jstring networkName) { tell(e, "TapjoyOfferwallsWrapper.onOfferwallClicked", "ss", placementName, networkName); }
ADS(tapjoy, TapjoyOfferwallsWrapper, callSDKInitializedCallback)(JNIEnv *e, jobject o) { tell(e, "TapjoyOfferwallsWrapper.callSDKInitializedCallback", ""); }
ADS(tapresearch, TapResearchSurveysWrapper, onSurveyLoadSuccess)(JNIEnv *e, jobject o, jstring surveyIdentifier, jstring networkName) { tell(e, "TapResearchSurveysWrapper.onSurveyLoadSuccess", "ss", surveyIdentifier, networkName); }
ADS(tapresearch, TapResearchSurveysWrapper, onSurveyLoadFailure)(JNIEnv *e, jobject o, jstring surveyIdentifier, jstring networkName, jstring errorDescription) { tell(e, "TapResearchSurveysWrapper.onSurveyLoadFailure", "sss", surveyIdentifier, networkName, errorDescription); }
ADS(tapresearch, TapResearchSurveysWrapper, onSurveyShown)(JNIEnv *e, jobject o, jstring surveyIdentifier, jstring networkName) { tell(e, "TapResearchSurveysWrapper.onSurveyShown", "ss", surveyIdentifier, networkName); }
ADS(tapresearch, TapResearchSurveysWrapper, onSurveyClosed)(JNIEnv *e, jobject o, jstring surveyIdentifier, jstring networkName) { tell(e, "TapResearchSurveysWrapper.onSurveyClosed", "ss", surveyIdentifier, networkName); }
ADS(tapresearch, TapResearchSurveysWrapper, onSurveyRewarded)(JNIEnv *e, jobject o, jstring surveyIdentifier, jstring networkName, jstring currencyName, jint rewardAmount) { tell(e, "TapResearchSurveysWrapper.onSurveyRewarded", "sssi", surveyIdentifier, networkName, currencyName, rewardAmount); }
