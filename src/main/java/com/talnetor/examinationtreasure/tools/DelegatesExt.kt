/*
 * Top-level shortcuts that forward to app helpers: preference-backed property delegates,
 * synchronous and asynchronous HTTP calls, main-thread toasts, unzipping the downloaded archive,
 * tagged logging and event-bus registration. Observers are keyed by the caller's hashCode, so
 * registerStation and unregisterStation must be called on the same object, or on objects with
 * equal hashes.
 */
package com.talnetor.examinationtreasure.tools

import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.base.Model
import kotlin.properties.ReadWriteProperty

/**
 * 为属性提供本地化配置的委托,其优势在于可以为变量指定类型,规定其读取或写入的类型,更加方便
 */
fun <T> localConfig(key: String, default: T): ReadWriteProperty<Any?, T> =
        PreferenceTools(key, default)

/**
 *网络请求,返回string字符串 (同步)
 */
fun syncRequest(dict: Map<String, String>, url: String): String? = HttpUtil.syncRequest(dict, url)

/**
 *网络请求,结果通过回调返回 (异步)
 */
inline fun <reified T : Any> asyncRequest(dict: Map<String, String>, url: String, noinline succeed: (T) -> Unit, noinline failed: () -> Unit = {}) =
        HttpUtil.asyncRequest(dict, url, T::class.java, object : HttpUtil.Callback<T> {
            // asyncRequest is inline and reified, so T::class.java hands HttpUtil the concrete
            // result class, and this adapter forwards its two callbacks to the caller's lambdas.
            override fun onFailed() = failed()

            override fun onSuccess(t: T) = succeed(t)

        })


/**
 * 全局Toast
 */
inline fun toast(idRes: Int) = toast(MyApplication.appContext.resources.getString(idRes))

/**
 * 全局Toast
 */
fun toast(text: String) = uiThread {
    Util.showToast(text)
}

fun uiThread(action: () -> Unit) {
    // The action is posted rather than run in place, so toast can be called from any thread,
    // including the DownloadDBService worker.
    MyApplication.postToMainThread {
        action()
    }
}

fun unzip(path: String = Constants.ZIP_PATH + Constants.ZIP_NAME): Model.LocalResolve? = Util.unzip(path)
/**
 * 日志(ERROR)
 */
fun <T> T.logE(msg: String) {
    // The tag is the text of toString() before its first space, so a receiver printing as "User
    // id=3" logs under the tag "User".
    LogUtils.e("$this".split(" ").first() + "\t\t", msg)
}

/**
 * 日志(INFO)
 */
fun <T> T.logI(msg: String) {
    LogUtils.i("$this".split(" ").first() + "\t\t", msg)
}

fun logJson(json: String){
    LogUtils.logJson(json)
}

/**
 * 以对象的 hashCode 注册事件观察者
 */
fun <T : Any> T.registerStation(msg: MyEventBus.Configuration) =
        MyEventBus.INSTANCE.registerObserver(msg, this.hashCode())

/**
 * 以对象的 hashCode 注销事件观察者
 */
fun <T : Any> T.unregisterStation() =
        MyEventBus.INSTANCE.unregisterObserver(this.hashCode())
