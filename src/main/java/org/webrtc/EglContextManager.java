/*
 * Keeps one shared EGL context for encoding and one per uid for decoding, hands them out with
 * per-caller reference counts, and releases each one once no matching reference is left. Native
 * code turns each path on or off through the static flags, and every instance method checks the
 * flag for its type before touching EGL state. create and isCreated only build or probe contexts,
 * get builds on demand and adds a reference, remove drops one and may release, and removeAll tears
 * everything down. The encode base and both maps are guarded by one lock.
 */
package org.webrtc;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EglContextManager {
    private static final String TAG = "EglContextManager";
    public static final int TYPE_ENCODE = 1;
    public static final int TYPE_DECODE = 2;

    /**
     * Single process-wide instance that getInstance always returns, so all callers share the same
     * lock, maps and reference counts.
     */
    private static final EglContextManager mEglContextManager = new EglContextManager();

    public static EglContextManager getInstance() {
        return mEglContextManager;
    }

    
    /**
     * Guards encodeEglBase, decodeEglBaseMap and refCountMap. get calls create while already
     * holding it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    
    // 编码EglBase
    private EglBase encodeEglBase = null;
    // 解码EglBase (uid -> EglBase)
    private final Map<String, EglBase> decodeEglBaseMap = new HashMap<>();
    // 引用计数 (caller对象 -> 引用条目)
    // 使用WeakHashMap，当caller被GC时自动移除，避免内存泄漏
    private final Map<Object, List<RefEntry>> refCountMap = new WeakHashMap<>();
    
    /**
     * These are static and written from native code, so they apply to the single instance as a
     * whole. Turning one off makes create, get and isCreated give null or false for that type, but
     * it does not release contexts that were already built.
     */
    private static boolean encodeEnable = false;
    private static boolean decodeEnable = false;

    /** 返回当前是否允许解码路径使用GPU（EGL） */
    public static boolean isDecodeEnable() {
        return decodeEnable;
    }

    /** 返回当前是否允许编码路径使用GPU（EGL） */
    public static boolean isEncodeEnable() {
        return encodeEnable;
    }

    @CalledByNative
    public static void setDecodeEnable(boolean enable) {
        decodeEnable = enable;
    }

    @CalledByNative
    public static void setEncodeEnable(boolean enable) {
        encodeEnable = enable;
    }

    /**
     * 创建EGL上下文（实际创建EglBase，但不增加引用计数）
     */
    public EglBase.Context create(String uid, int type) {
        // For ENCODE the uid only feeds the log, and one EglBase is shared by every caller. For
        // DECODE each non-empty uid maps to its own EglBase, built once and reused. No reference
        // is counted, so a context obtained only here is freed by removeAll or by a remove from
        // some caller that registered the same base through get.
        EglBase.Context ctx;

        synchronized (lock) {
            switch (type) {
                case TYPE_ENCODE: {
                    if (!encodeEnable) {
                        return null;
                    }
                    if (encodeEglBase == null) {
                        encodeEglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
                        if (encodeEglBase == null) {
                            return null; // 创建失败
                        }
                    }
                    Logging.i(TAG, "ENCODE first create EglBase, uid=" + uid);
                    return encodeEglBase.getEglBaseContext();
                }
                case TYPE_DECODE: {
                    if (!decodeEnable) {
                        return null;
                    }
                    if (uid == null || uid.isEmpty()) {
                        Logging.w(TAG, "create: uid is empty for decode EglBase");
                        return null;
                    }
                    // 只创建EglBase，不注册引用计数
                    if (!decodeEglBaseMap.containsKey(uid)) {
                        EglBase base = EglBase.create(null, EglBase.CONFIG_PLAIN);
                        if (base == null) {
                            Logging.e(TAG, "create: Failed to create decode EglBase for " + uid);
                            return null;
                        }
                        decodeEglBaseMap.put(uid, base);
                    }
                    // The decode case leaves the switch and reads the base back from the map
                    // below, so an existing entry for the uid is reused rather than rebuilt.
                    break;
                }
                default: return null;  // 参数错误组则返回null
            }

            EglBase base = decodeEglBaseMap.get(uid);
            if (base != null) {
                Logging.i(TAG, "DECODE first create EglBase, uid=" + uid);
                return base.getEglBaseContext();
            }
        }
        return null;
    }

    /**
     * 获取EGL上下文并增加引用计数
     * 
     * @param caller 调用者对象（用于引用计数跟踪）
     * @param uid 用户ID（解码时使用，编码时可为null或空）
     * @param type 类型
     * @return EGL上下文，如果失败返回null
     */
    public EglBase.Context get(Object caller, String uid, int type) {
        // Example: callers A and B each get DECODE for uid u1. A's call builds the base through
        // create, then A and B each hold an entry with count 1, and both receive the same context.
        synchronized (lock) {
            // Any type other than ENCODE is labelled DECODE in logs. Only the two constants reach
            // a branch, and other values fall through to the final null.
            String typeStr = (type == TYPE_ENCODE ? "ENCODE" : "DECODE");

            switch (type) {
                case TYPE_ENCODE: {
                    if (!encodeEnable) {
                        Logging.d(TAG, "get: ENCODE disabled, return null");
                        return null;
                    }
                    if (encodeEglBase == null) {
                        // create takes the same lock again on this thread. It returns null only
                        // when the flag is off or EglBase creation fails.
                        if (create(uid, type) == null) { // 如果还没有创建，先创建（但不注册）
                            Logging.e(TAG, "get: ENCODE create failed, return null");
                            return null;
                        }
                        Logging.d(TAG, "get: ENCODE first create EglBase, uid=" + uid);
                    }
                    // 增加引用计数
                    int callerHash = System.identityHashCode(caller);
                    RefEntry entry = addReference(caller, type, uid);
                    
                    Logging.d(TAG, "get: ENCODE uid=" + uid + 
                            " caller=0x" + Integer.toHexString(callerHash) + 
                            " refCount=" + entry.count +
                            " totalRefKeys=" + refCountMap.size());

                    return encodeEglBase.getEglBaseContext();
                }
                case TYPE_DECODE: {
                    if (!decodeEnable || uid == null || uid.isEmpty()) {
                        return null;
                    }
                    EglBase base = decodeEglBaseMap.get(uid);
                    if (base == null) {
                        if (create(uid, type) == null) { // 如果还没有创建，先创建（但不注册）
                            Logging.e(TAG, "get: DECODE create failed, uid=" + uid);
                            return null;
                        }
                        base = decodeEglBaseMap.get(uid);
                        Logging.d(TAG, "get: DECODE first create EglBase, uid=" + uid);
                    }
                    if (base == null) {
                        break;
                    }
                    // 增加引用计数
                    int callerHash = System.identityHashCode(caller);
                    RefEntry entry = addReference(caller, type, uid);
                    Logging.d(TAG, "get: DECODE uid=" + uid + 
                            " caller=0x" + Integer.toHexString(callerHash) + 
                            " refCount=" + entry.count +
                            " totalRefKeys=" + refCountMap.size());
                    return base.getEglBaseContext();
                }
            }
            
            Logging.d(TAG, "get: " + typeStr + " return null, uid=" + uid);
        }
        return null;
    }

    /**
     * 检查EGL上下文是否已创建（EglBase是否存在），不增加引用计数
     */
    public boolean isCreated(String uid, int type) {
        // Reports whether a base exists without building one or counting a reference. A disabled
        // flag reports false even while a base is still held.
        synchronized (lock) {
            switch (type) {
                case TYPE_ENCODE: {
                    if (!encodeEnable) {
                        return false;
                    }
                    return encodeEglBase != null;
                }
                case TYPE_DECODE: {
                    if (!decodeEnable || uid == null || uid.isEmpty()) {
                        return false;
                    }
                    return decodeEglBaseMap.get(uid) != null;
                }
            }
        }
        return false;
    }

    /**
     * 移除EGL上下文引用，减少引用计数
     * 当引用计数归零时，释放EGL资源
     * 
     * @param caller 调用者对象
     * @param type 类型
     */
    public void remove(Object caller, int type) {
        // Only the caller's own count decides the first step. With count 2, a remove leaves 1 and
        // returns. At 0 the entry is dropped, and the base is freed only if no other entry of the
        // same type remains; for DECODE the entry must also have the same uid. In the get example,
        // remove(A) drops A's entry but finds B on u1 and keeps the base, then remove(B) releases
        // it and clears u1 from the map.
        synchronized (lock) {
            String typeStr = (type == TYPE_ENCODE ? "ENCODE" : "DECODE");
            int callerHash = System.identityHashCode(caller);
            RefEntry entry = findEntry(caller, type, null);
            if (entry == null) {
                Logging.d(TAG, "remove: " + typeStr + " no entry for caller=0x" + Integer.toHexString(callerHash));
                return;
            }
            if (--entry.count > 0) {
                Logging.d(TAG, "remove: " + typeStr + " caller=0x" + Integer.toHexString(callerHash) +
                        " refCount=" + entry.count + " (not released)");
                return;
            }
            // The entry must leave the map before the scan below, or the caller would count as
            // another user of its own context.
            List<RefEntry> callerEntries = refCountMap.get(caller);
            callerEntries.remove(entry);
            if (callerEntries.isEmpty()) {
                refCountMap.remove(caller);
            }
            // The uid comes from the stored entry: for DECODE, the caller's latest uid still held.
            String uid = entry.uid;
            
            Logging.d(TAG, "remove: " + typeStr + " caller=0x" + Integer.toHexString(callerHash) +
                    " refCount=0, checking EglBase, remainingKeys=" + refCountMap.size());
            
            for (List<RefEntry> entries : refCountMap.values()) {
                for (RefEntry e : entries) {
                    if (e.type == type) {
                        // 同类型引用存在（对编码即任意条目；对解码需uid相同）
                        if (type == TYPE_ENCODE || (type == TYPE_DECODE && Objects.equals(e.uid, uid))) {
                            Logging.d(TAG, "remove: " + typeStr + " other callers still using EglBase, not released, uid=" + uid);
                            return;
                        }
                    }
                }
            }
            
            // The release branch follows the type argument passed in, not the type stored in the
            // entry.
            switch (type) {
                case TYPE_ENCODE: {
                    if (encodeEglBase != null) {
                        // 先解除当前线程的绑定
                        encodeEglBase.detachCurrent();
                        encodeEglBase.release();
                        // Nulling the field lets a later get or create build a fresh shared base.
                        encodeEglBase = null;
                        Logging.i(TAG, "remove: ENCODE EglBase released");
                    }
                    break;
                }
                case TYPE_DECODE: {
                    if (uid == null || uid.isEmpty()) {
                        return;
                    }
                    // Taking the base out of the map before release means a later get for this uid
                    // builds a new base instead of returning a released one.
                    EglBase base = decodeEglBaseMap.remove(uid);
                    if (base != null) {
                        // 先解除当前线程的绑定
                        base.detachCurrent();
                        base.release();
                        Logging.i(TAG, "remove: DECODE EglBase released, uid=" + uid);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 释放所有EGL资源
     */
    public void removeAll() {
        // Releases every base regardless of outstanding counts, then clears the counts. Callers
        // still holding contexts from get keep released contexts, and their later remove calls
        // find no entry and only log.
        Logging.i(TAG, "removeAll: EglBase released");
        synchronized (lock) {
            // 释放编码EglBase
            if (encodeEglBase != null) {
                // 先解除当前线程的绑定
                encodeEglBase.detachCurrent();
                encodeEglBase.release();
                encodeEglBase = null;
            }
            // 释放所有解码EglBase
            for (EglBase eglBase : decodeEglBaseMap.values()) {
                if (eglBase != null) {
                    // 先解除当前线程的绑定
                    eglBase.detachCurrent();
                    eglBase.release();
                }
            }
            decodeEglBaseMap.clear();
            // 清空引用计数
            refCountMap.clear();
        }
    }
    
    /**
     * Counts one more reference of the caller. A caller has one entry for ENCODE and one per uid
     * for DECODE, each with its own count.
     */
    private RefEntry addReference(Object caller, int type, String uid) {
        RefEntry entry = findEntry(caller, type, uid);
        if (entry == null) {
            entry = new RefEntry();
            refCountMap.computeIfAbsent(caller, k -> new ArrayList<>()).add(entry);
        }
        entry.type = type;
        entry.uid = uid;
        ++entry.count;
        return entry;
    }

    /**
     * The caller's entry of the type; for DECODE the one for uid, or with a null uid the latest.
     */
    private RefEntry findEntry(Object caller, int type, String uid) {
        List<RefEntry> entries = refCountMap.get(caller);
        for (int i = entries == null ? -1 : entries.size() - 1; i >= 0; i--) {
            RefEntry e = entries.get(i);
            if (e.type == type && (type == TYPE_ENCODE || uid == null || uid.equals(e.uid))) {
                return e;
            }
        }
        return null;
    }

    /**
     * 引用条目，包含类型和引用计数
     */
    private static class RefEntry {
        int type;      // TYPE_ENCODE 或 TYPE_DECODE
        String uid;    // 用户ID（解码时使用）
        int count;     // 引用计数
    }
    
}
