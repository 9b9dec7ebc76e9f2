/*
 * Base class for channel SDK wrappers; it lets callers run selected subclass methods by name with
 * JSON arguments and get back JSON strings tagged with the channel. callFunc finds a method marked
 * with DeclareFunc by reflection, maps JSON keys to its arguments in the order the annotation
 * lists, invokes it and wraps the outcome through makeResult or makeError. The activity and the
 * event callback are static, so all instances share them, while the channel name and the init flag
 * belong to each instance. Events from the SDK go out through onGameSDKCallback to the registered
 * Callback.
 */
package com.netease.messiah.gamesdk.base;

import android.app.Activity;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏SDK接口的基类
 * 此处实现了很多基础功能，所有游戏SDK可以重写相关函数来拓展功能
 * 继承类必须重写构造函数，补全m_gamesdk_channel参数
 */

public class GameSDKBase {
    protected static final String TAG = "Messiah GameSDK";
    public interface Callback {
        void onCallback(String channel, String data);
    }
    protected boolean m_gamesdk_is_init = false;
    /**
     * Static: each call of the Activity constructor replaces it for all instances.
     */
    static protected Activity m_activity = null;
    protected String m_gamesdk_channel = "base";
    static protected Callback m_gamesdk_callback = null;

    /**
     * Leaves m_gamesdk_channel at its initial value "base", which is what this log prints.
     */
    public GameSDKBase(Activity activity){
        Log.d(TAG, "constructor of " + m_gamesdk_channel);
        m_activity = activity;
    }

    public GameSDKBase(String channel){
        Log.d(TAG, "constructor of " + channel);
        m_gamesdk_channel = channel;
    }

    // 修饰函数需要在函数定义上方定义DeclareFunc
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    public @interface DeclareFunc {
        // Names of the JSON keys, in the same order as the method's parameters.
        String [] parameters() default {};
    }
    // gamesdk不需要重写该函数
    public static final void setCallback(Callback callback) {
        Log.d(TAG, "setCallback");
        m_gamesdk_callback = callback;
    }

    // SDK初始化函数，可重写做特殊的初始化调用
    public boolean initialize(String config) {
        Log.d(TAG, "initialize with " + config);
        // The base class never sets the flag, so callFunc answers "Not initialized" until a
        // subclass sets m_gamesdk_is_init to true.
        return m_gamesdk_is_init;
    }

    // 是否初始化好了，gamesdk不需要重写该函数
    public final boolean isInitialized() {
        Log.d(TAG, "isInitialized");
        return m_gamesdk_is_init;
    }

    // 获取继承类的channel信息，gamesdk不需要重写该函数
    public final String getChannel() {
        Log.d(TAG, "getChannel");
        return m_gamesdk_channel;
    }

    // 原生函数调用，该函数使用反射来解析，继承类不需要重写
    // @func 解析需要调用的函数名，对应本地函数名
    // @params JSON格式的参数调用，参数名字需要和定义的函数名匹配
    public String callFunc(String func, String params){
        Log.d(TAG, "callFunc " + func + " with " + params);
        // Example: a method marked @DeclareFunc(parameters={"uid","level"}) with two parameters,
        // called with params {"uid":"a","level":3}, gets args ["a", 3]; if it returns void, the
        // reply is {"channel":...,"func":...}.
        if (m_gamesdk_is_init){
            // 比较笨的算法，每次调用都去遍历一遍native函数
            for(Method method : this.getClass().getDeclaredMethods()){
                if (method.getName().equals(func)){
                    DeclareFunc declare_func = method.getAnnotation(DeclareFunc.class);
                    // 如果该函数声明了DeclareFunc修饰，则尝试解析
                    if (declare_func != null){
                        String[] parameters = declare_func.parameters();
                        int length = parameters.length;
                        Class<?>[] pt = method.getParameterTypes();
                        if (pt.length == length){
                            Object[] args = new Object[length];
                            try {
                                // 查看声明是否正确
                                if (length > 0){
                                    JSONObject param_obj = _parseJSON(params);
                                    // 检查是否个数一致，类型检查先不做了
                                    if (param_obj.length()!=length){
                                        // The key count must match exactly, so extra keys are
                                        // rejected; a missing key instead makes get throw
                                        // JSONException.
                                        return makeError("Parameter's length mismatched");
                                    }
                                    // 一一对应的解析参数，顺序由DeclareFunc里定义决定
                                    for (int i = 0; i < length; ++i){
                                        // Values keep their JSON types, such as String, Integer or
                                        // Boolean, so a parameter of any other type fails at
                                        // invoke.
                                        args[i] = param_obj.get(parameters[i]);
                                    }
                                }
                                // 对java私有函数强制调用
                                method.setAccessible(true);
                                // 得到函数返回值
                                if(method.getReturnType() == void.class){
                                    // 直接invoke
                                    method.invoke(this, args);
                                    // 没有返回值，只返回channel和func
                                    return makeResult(func);
                                }else{
                                    return makeResult(func, method.invoke(this, args));
                                }
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                                // Invoke failures, including argument type mismatches and
                                // exceptions thrown by the method, are only logged; the loop goes
                                // on and ends in "Unknown function" unless another overload
                                // succeeds.
                                Log.d(TAG, "Illegal access", e);
                            } catch (JSONException e) {
                                // Malformed JSON or a missing key returns the exception class name
                                // as the error.
                                return makeError(e.getClass().getName());
                            }
                        }
                    }
                }
            }
            return makeError("Unknown function");
        }else{
            return makeError("Not initialized");
        }
    }

    // GameSDK在Activity被destroy的时候调用，记得实现类在onDestroy的时候需要super一把释放掉资源。
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
    }

    protected final void onGameSDKCallback(String data){
        Log.d(TAG, "onGameSDKCallback");
        // Events are dropped while no callback is registered.
        if(m_gamesdk_callback != null)
            m_gamesdk_callback.onCallback(m_gamesdk_channel, data);
    }
    //原生函数调用返回，gamesdk不需要重写该函数
    // callFunc的返回结果一定是JSON格式string，内容的结构可以自定义，但最外层必须包含 error 或 result 其中一个。
    protected final String makeResult(String func) {
        try {
            return _makeJSON(func).toString();
        } catch (JSONException e) {
            return makeError(e.getClass().getName());
        }
    }

    protected final String makeResult(String func, Object result) {
        try {
            JSONObject resultObj = _makeJSON(func);
            // A null func switches the key to "error", which is how makeError reuses this method;
            // a null result is stored as JSON null so the key is not dropped.
            resultObj.put(func == null ? "error" : "result", result == null ? JSONObject.NULL : result);
            return resultObj.toString();
        } catch (JSONException e) {
            return makeError(e.getClass().getName());
        }
    }

    protected final String makeError(Object error) {
        // Example: makeError("Not initialized") yields {"channel":"base","error":"Not
        // initialized"}, with no func key, because putting a null value removes that key.
        return makeResult(null, error);
    }

    final protected JSONObject _makeJSON(String func) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("channel", m_gamesdk_channel);
        obj.put("func", func);
        return obj;
    }

    final protected JSONObject _parseJSON(String params) throws JSONException {
        return new JSONObject(params);
    }
}
