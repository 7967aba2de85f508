/*
 * Implements many unrelated callback, factory, stream and flow interfaces in one class; which
 * methods work depends on what target holds. Constructors fix kind and usually fill target, and
 * most methods cast target to the type they need, so calling one on an instance built for another
 * purpose fails with a cast exception. Some instances nest: kind 23 holds a kind-21 instance, and
 * onPostMessage creates kind-25 instances to wrap message ports. The ByteReader methods treat
 * target as an InputStream, reading unsigned big-endian values and throwing EndOfInputException at
 * end of input.
 */
package app.wrapper

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.util.SparseIntArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText

import androidx.appcompat.app.s0_2
import androidx.appcompat.app.y_2
import androidx.appcompat.widget.h3_2
import androidx.recyclerview.widget.f0_2
import androidx.recyclerview.widget.t_2
import androidx.recyclerview.widget.u_2

import codes.FormatWriter

import com.android.installreferrer.api.ReferrerDetails
import com.facebook.ads.AdView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.internal.api.AdViewParentApi
import com.facebook.g0_2
import com.google.android.gms.ads.mediation.MediationNativeAdCallback

import components.Assembly
import components.MapBuilder
import components.Piece

import creation.Creator

import encoding.CodeWriter

import environment.ContextBundle

import formats.Formats

import headers.ByteReader
import headers.EndOfInputException

import holders.Holder

import i9.z_2

import instances.InstanceProvider

import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import loaders.WrappedLoader

import loading.AssetFetcherFactory
import loading.AssetLoader
import loading.Loader
import loading.LoaderCache
import loading.LoaderFactory
import loading.LoaderRegistry

import matrix.BitGrid

import mediation.NativeAdMapper

import menu.MenuActionCallback
import menu.MenuModel
import menu.MenuPresenterCallback
import menu.SubMenuModel

import messaging.MessageData
import messaging.MessageListener

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

import reflection.ReflectionBridge

import referrer.ReferrerClient

import safety.CrashGuard

import supply.Supply

import textutil.Matching

import timing.TimeSource

/**
 * Delegate whose behaviour is chosen by [kind]; [target] holds the wrapped object for that kind.
 */
class SwitchingDelegate : WebMessageListenerBoundaryInterface, MediaViewListener, MenuActionCallback, MenuPresenterCallback, f0_2, Creator, CodeWriter, AdViewParentApi, InstanceProvider, LoaderFactory, AssetFetcherFactory, Supply, ProviderFactory, ByteReader, Flow<Any?> {
    /**
     * Set by most constructors. The (kind, flag) constructor leaves it null until the caller
     * assigns it, as onPostMessage does for port wrappers.
     */
    @JvmField
    var target: Any? = null
    /**
     * Fixed at construction. Constructors and build() branch on it, while most methods ignore it
     * and rely on target's runtime type.
     */
    @JvmField
    val kind: Int

    /**
     * Leaves target null, and flag is not stored, so callers must set target before using any
     * method that casts it.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Copies the builder's map into a new HashMap before wrapping it, so later changes to
     * builder.map do not show through and the stored map rejects writes.
     */
    constructor(builder: MapBuilder) {
        kind = 13
        target = Collections.unmodifiableMap(HashMap(builder.map))
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind

        // Kind 19 gets the emoji2 n_2 object; any other kind gets the appevents l_2 object built
        // with a null id, unlike the (context, applicationId) constructor.
        if (kind != 19) {
            target = com.facebook.appevents.l_2(context, null)
        } else {
            target = androidx.emoji2.text.n_2(context, 3)
        }
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int) {
        this.kind = kind

        // Target per kind: 12 gets a FormatWriter for encode, 14 the shared preferences, 21 a
        // LoaderCache(500L), 23 a nested kind-21 SwitchingDelegate, and every other kind a
        // SparseIntArray.
        if (kind != 12) {
            if (kind != 14) {
                if (kind != 21) {
                    if (kind == 23) {
                        // When build() runs on this kind-23 instance it takes its else branch and
                        // wraps this nested instance in a WrappedLoader.
                        target = SwitchingDelegate(21)
                    } else {
                        target = SparseIntArray()
                    }
                } else {
                    target = LoaderCache(500L)
                }
            } else {
                val sharedPreferences: SharedPreferences = com.facebook.s_2.a()
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
                target = sharedPreferences
            }
        } else {
            target = FormatWriter(0)
        }
    }

    /**
     * Only the client is kept; listener is not stored. fetchInstallReferrer relies on this kind-17
     * target.
     */
    constructor(client: ReferrerClient, listener: com.bumptech.glide.manager.k_2) {
        kind = 17
        target = client
    }

    constructor(text: EditText) {
        kind = 11
        target = y_2(text)
    }

    constructor(context: Context, applicationId: String?) {
        kind = 16
        target = com.facebook.appevents.l_2(context, applicationId)
    }

    /**
     * Reads seven fields of the h3_2 target and passes them, cast, to Assembly in that order; a
     * field holding another type fails its cast.
     */
    override fun create(): Any {
        val holder = this.target as h3_2
        return Assembly(holder.a as parts.Part, holder.b as parts.Part, holder.c as parts.Part, holder.d as parts.Part, holder.e as Piece, holder.f as Piece, holder.p as support.Options)
    }

    /**
     * Kind 20 expects an AssetManager target and passes this instance as the third argument; every
     * other kind expects target to be another SwitchingDelegate.
     */
    override fun build(registry: LoaderRegistry): Loader {
        when (this.kind) {
            20 -> return AssetLoader(0, this.target as AssetManager, this)
            else -> return WrappedLoader(this.target as SwitchingDelegate)
        }
    }

    /**
     * Left edge: view left minus the params' a.left minus the left margin, so left 100, a.left 8
     * and margin 16 return 76.
     */
    override fun c(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.getLayoutParams() as u_2
        return (view.getLeft() - (view.getLayoutParams() as u_2).a.left) - layoutParams.leftMargin
    }

    /**
     * Never consumes the selection.
     */
    override fun onItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean {
        return false
    }

    override fun g(): Int {
        return (this.target as t_2).s()
    }

    /**
     * Accepts only format 15, then passes the text to the FormatWriter target under format 8 with
     * a leading "0", so "12345678901" is encoded as "012345678901".
     */
    override fun encode(s: String, format: Int, hints: EnumMap<*, *>): BitGrid {
        if (format != 15) {
            throw IllegalArgumentException("Can only encode UPC-A, but got " + Formats.nameOf(format))
        }
        return (this.target as FormatWriter).encode("0$s", 8, hints)
    }

    /**
     * Returns false without forwarding when the menu is the presenter's own c menu, and also when
     * no e callback is set; otherwise it returns the callback's answer.
     */
    override fun onSubMenuOpened(menu: MenuModel): Boolean {
        val presenter = this.target as androidx.appcompat.widget.l_2
        if (menu === presenter.c) {
            return false
        }

        val callback: MenuPresenterCallback? = presenter.e
        return if (callback == null) {
            false
        } else callback.onSubMenuOpened(menu)
    }

    /**
     * Mirror of c: view right plus a.right plus the right margin, so right 300, a.right 8 and
     * margin 16 give 324.
     */
    override fun u(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.getLayoutParams() as u_2
        return (view.getRight() + (view.getLayoutParams() as u_2).a.right) + layoutParams.rightMargin
    }

    /**
     * Code 0 reads and stores the referrer, code 2 only marks it as updated, and any other code
     * writes nothing; each path that gets past the read then ends the connection. CrashGuard may
     * skip the call entirely, and any Throwable goes to CrashGuard instead of escaping.
     */
    fun fetchInstallReferrer(code: Int) {
        val client = this.target as ReferrerClient
        if (CrashGuard.isDisabled(this)) {
            return
        }

        try {
            if (code != 0) {
                if (code == 2) {
                    com.facebook.s_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit()
                        .putBoolean("is_referrer_updated", true).apply()
                }
            } else {
                val details: ReferrerDetails
                try {
                    details = client.getInstallReferrer()
                } catch (e: RemoteException) {
                    // A RemoteException returns before the updated flag is written, after ending
                    // the connection.
                    try {
                        client.endConnection()
                    } catch (ignored: Exception) {
                    }
                    return
                }

                // The referrer is stored only when it is non-null and Matching.matches accepts it
                // against "fb" or "facebook"; the updated flag below is written either way.
                val referrer = details.a.getString("install_referrer")
                if (referrer != null && (Matching.matches(referrer, "fb") || Matching.matches(referrer, "facebook"))) {
                    com.facebook.s_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit()
                        .putString("install_referrer", referrer).apply()
                }

                com.facebook.s_2.a().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit()
                    .putBoolean("is_referrer_updated", true).apply()
            }

            // Failures while closing are ignored, so they never reach CrashGuard.
            try {
                client.endConnection()
            } catch (e: Exception) {
            }
        } catch (throwable: Throwable) {
            CrashGuard.handle(this, throwable)
        }
    }

    /**
     * Big-endian: the first byte read becomes the high byte, so bytes 0x01 then 0x02 give 258. End
     * of input in either read throws EndOfInputException.
     */
    @Throws(IOException::class)
    override fun readUInt16(): Int {
        return this.readUInt8().toInt() shl 8 or this.readUInt8().toInt()
    }

    /**
     * Returns 0 to 255. InputStream.read signals end with -1, and that becomes EndOfInputException
     * instead of a value.
     */
    @Throws(IOException::class)
    override fun readUInt8(): Short {
        val read = (this.target as InputStream).read()
        if (read == -1) {
            throw EndOfInputException()
        }
        return read.toShort()
    }

    /**
     * If the target's a.a.p() is true, it reports panel 108 closed; otherwise it opens panel 108
     * only when onPreparePanel for panel 0 accepts the menu.
     */
    override fun onModeChange(menu: MenuModel) {
        val actionBar = this.target as s0_2
        if (actionBar.a.a.p()) {
            actionBar.b.onPanelClosed(108, menu)
            return
        }

        if (actionBar.b.onPreparePanel(0, null, menu)) {
            actionBar.b.onMenuOpened(108, menu)
        }
    }

    override fun s(v: Int): View? {
        return (this.target as t_2).o(v)
    }

    /**
     * The factory methods below pass each result of the WebViewProviderFactoryBoundaryInterface
     * target through ReflectionBridge.castTo to get the matching boundary interface.
     */
    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface {
        return ReflectionBridge.castTo(WebViewProviderBoundaryInterface::class.java, (this.target as WebViewProviderFactoryBoundaryInterface).createWebView(
            webView)) as WebViewProviderBoundaryInterface
    }

    override fun getProfileStore(): ProfileStoreBoundaryInterface? {
        return ReflectionBridge.castTo(ProfileStoreBoundaryInterface::class.java, (this.target as WebViewProviderFactoryBoundaryInterface).getProfileStore()) as ProfileStoreBoundaryInterface
    }

    override fun getStatics(): StaticsBoundaryInterface? {
        return ReflectionBridge.castTo(StaticsBoundaryInterface::class.java, (this.target as WebViewProviderFactoryBoundaryInterface).getStatics()) as StaticsBoundaryInterface
    }

    /**
     * A fixed list that does not consult the target; getProviderFeatures is the method that asks
     * the target for its list.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface? {
        return ReflectionBridge.castTo(WebkitToCompatConverterBoundaryInterface::class.java, (this.target as WebViewProviderFactoryBoundaryInterface).getWebkitToCompatConverter()) as WebkitToCompatConverterBoundaryInterface
    }

    override fun getProviderFeatures(): Array<String> {
        return (this.target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    /**
     * Forwards to the AdView target through its access$001 method.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        AdView.`access$001`(this.target as AdView, configuration)
    }

    /**
     * Only completion is forwarded, and only when the NativeAdMapper target has a callback; the
     * other MediaView events below do nothing.
     */
    override fun onComplete(content: MediaView) {
        val callback: MediationNativeAdCallback? = (this.target as NativeAdMapper).nativeAdCallback
        if (callback != null) {
            callback.onVideoComplete()
        }
    }

    override fun onEnterFullscreen(content: MediaView) {
    }

    override fun onExitFullscreen(content: MediaView) {
    }

    override fun onFullscreenBackground(content: MediaView) {
    }

    override fun onFullscreenForeground(content: MediaView) {
    }

    override fun onPause(content: MediaView) {
    }

    override fun onPlay(content: MediaView) {
    }

    /**
     * Wraps each port in a kind-25 delegate, turns the message into MessageData, and calls the
     * MessageListener target only when that data is non-null.
     */
    override fun onPostMessage(webView: WebView, invocationHandler: InvocationHandler, uri: Uri, isMainFrame: Boolean, replyProxy: InvocationHandler) {
        val message = ReflectionBridge.castTo(WebMessageBoundaryInterface::class.java, invocationHandler) as WebMessageBoundaryInterface
        val ports = message.ports
        val portWrappers = arrayOfNulls<SwitchingDelegate>(ports.size)
        for (index in ports.indices) {
            val portHandler = ports[index]
            val portWrapper = SwitchingDelegate(25, false)
            portWrapper.target = ReflectionBridge.castTo(
                WebMessagePortBoundaryInterface::class.java,
                portHandler
            ) as WebMessagePortBoundaryInterface
            portWrappers[index] = portWrapper
        }

        // With payload support, type 0 yields string data, type 1 array-buffer data, and any other
        // type null, which drops the message; without that support the plain data field is used.
        val messageData: MessageData?
        if (FeatureRegistry.messagePayload.isSupported()) {
            val payload = ReflectionBridge.castTo(
                WebMessagePayloadBoundaryInterface::class.java,
                message.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            val type = payload.type
            if (type != 0) {
                if (type != 1) {
                    messageData = null
                } else {
                    messageData = MessageData(payload.asArrayBuffer)
                }
            } else {
                messageData = MessageData(payload.asString)
            }
        } else {
            messageData = MessageData(message.data)
        }

        if (messageData != null) {
            val replyProxyInterface: IsomorphicObjectBoundaryInterface = ReflectionBridge.castTo(
                JsReplyProxyBoundaryInterface::class.java,
                replyProxy
            ) as JsReplyProxyBoundaryInterface
            // The peer comes from the reply proxy's getOrCreatePeer, given a c_2 built from the
            // same proxy, and is cast to ReplyProxy before being passed on.
            val peer = replyProxyInterface.getOrCreatePeer(com.google.firebase.remoteconfig.c_2(replyProxyInterface, 2)) as ReplyProxy
            (this.target as MessageListener).onPostMessage(
                webView,
                messageData,
                uri,
                isMainFrame,
                peer
            )
        }
    }

    override fun onVolumeChange(content: MediaView, volumePercentage: Float) {
    }

    override fun p(): Int {
        val layout = this.target as t_2
        return layout.f - layout.t()
    }

    /**
     * Ignores target and kind; each call returns a new j_2 for the given assets and path.
     */
    override fun buildFetcher(assets: AssetManager, path: String): com.bumptech.glide.load.data.d_2? {
        return com.bumptech.glide.load.data.j_2(assets, path, 1)
    }

    companion object {
        @JvmStatic
        fun countWraps(periodLength: Int, vsyncLength: Int): Int {
            var wrapCount = 0
            var totalVsyncOffset = 0
            for (i in 0 until periodLength) {
                totalVsyncOffset++
                if (totalVsyncOffset == vsyncLength) {
                    wrapCount++
                    totalVsyncOffset = 0
                } else if (totalVsyncOffset > vsyncLength) {
                    wrapCount++
                    totalVsyncOffset = 1
                }
            }

            // There is a final wrap if we squeaked over the end.
            if (totalVsyncOffset + 1 > vsyncLength) {
                wrapCount++
            }

            return wrapCount
        }
    }

    /**
     * A submenu closes its whole root menu first, without closing all. After that the presenter's
     * e callback, if set, gets the original menu and flag.
     */
    override fun onMenuClosed(menu: MenuModel, closingAll: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.getRoot().close(false)
        }

        val callback: MenuPresenterCallback? = (this.target as androidx.appcompat.widget.l_2).e
        if (callback != null) {
            callback.onMenuClosed(menu, closingAll)
        }
    }

    /**
     * Each call builds a new ContextBundle around the Holder target's value, cast to Context.
     */
    override fun get(): Any {
        return ContextBundle(
            (this.target as Holder<*>).value as Context,
            TimeSource(10),
            TimeSource(9),
            16
        )
    }

    /**
     * Collects the target flow through a z_2 wrapper around the given collector, not through the
     * collector itself.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (this.target as Flow<Any?>).collect(z_2(collector, 3))
    }

    /**
     * Returns how many bytes were passed, and 0 for negative n. When stream.skip moves nothing,
     * one read() checks for end: with n 10, if skip gives 4 and then 0 and the read hits end, it
     * returns 4.
     */
    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        val stream = this.target as InputStream
        if (n < 0L) {
            return 0L
        }

        var remaining: Long = n
        var step: Long
        while (remaining > 0L) {
            val skipped: Long = stream.skip(remaining)
            step = if (skipped > 0L) {
                skipped
            } else {
                if (stream.read() == -1) {
                    break
                }
                1L
            }

            remaining -= step
        }

        return n - remaining
    }

    @Throws(IOException::class)
    override fun readBytes(count: Int, buffer: ByteArray): Int {
        var lastRead = 0
        var total = 0
        while (total < count) {
            lastRead = (this.target as InputStream).read(buffer, total, count - total)
            if (lastRead == -1) {
                break
            }

            total += lastRead
        }

        if (total == 0 && lastRead == -1) {
            throw EndOfInputException()
        }

        return total
    }

    /**
     * Calls g on the l_2 target only while g0_2.c() returns true; otherwise the event is dropped.
     */
    fun logEvent(bundle: Bundle?, s: String?) {
        val sdk = com.facebook.s_2.a
        if (g0_2.c()) {
            (this.target as com.facebook.appevents.l_2).g(bundle, s)
        }
    }

    /**
     * Delegates to the InstanceProvider target and turns a null result into a
     * NullPointerException.
     */
    override fun provide(): Any {
        val manager = (this.target as InstanceProvider).provide() as com.google.android.play.core.appupdate.f_2?
        if (manager == null) {
            throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
        return manager
    }
}
