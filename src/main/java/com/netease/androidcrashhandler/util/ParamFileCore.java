/*
 * Keeps custom key/value parameters in a JSON file named param.acparamcfg in the app's files
 * directory, and hands the previous run's parameters to the crash handler. init() reads the file
 * left from the last run, passes it to the AndroidCrashHandler callback under "oriParamJson", then
 * deletes it and creates an empty one. add() only queues pairs. A single worker thread launched by
 * start() takes each pair, merges it into mNewParamJson and rewrites the whole file. init() must
 * run before the worker writes, since mParamFile is null until then, but add() may be called
 * earlier and its pairs wait in the queue.
 */
package com.netease.androidcrashhandler.util;

import android.text.TextUtils;

import com.netease.androidcrashhandler.AndroidCrashHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 追加/读取自定义参数
 */
public class ParamFileCore
{
	private static final String TAG = "ParamFile";

	/**
	 * One queued key/value pair. It is an inner class, so each instance needs a ParamFileCore,
	 * which createParamUnit supplies; the worker thread reads its fields directly.
	 */
	public class ParamUnit
	{
		private String mKey   = null;
		private String mValue = null;
	}
	
	/**
	 * 自定义参数,json格式.用于存放外层添加的自定义参数
	 */
	private JSONObject mNewParamJson = new JSONObject();
	
	/**
	 * param文件
	 */
	private File mParamFile = null;
	
	/**
	 * 线程安全的参数队列(阻塞队列)
	 * 
	 * 阻塞队列，当队列中的数据	 
	 * -1:满的时候,继续添加数据,add方法会抛异常,offer方法插不进去数据,返回false.put方法可阻塞添加数据.
	 * -2:为空时,继续使用 remove()方法移除数据时,会抛异常,poll()空队时返回null,take()会阻塞住.
	 */
	private BlockingDeque<ParamUnit> mParamQueue = new LinkedBlockingDeque<ParamUnit>();
	
	/**
	 * 是否已经初始化
	 */
	private boolean mHasInit = false;
	
	/**
	 * 是否开始从队列中读参数
	 */
	private boolean mHasStart = false;
	
	/**
	 * Created on the first getInstance() call and reused afterwards.
	 */
	private static ParamFileCore sParamFile = null;
	
	/**
	 * 上次生成的参数文件json形式
	 */
	private JSONObject mOriParamJson = null;

	private ParamFileCore()
	{
		
	}
	
	/**
	 * getInstance.
	 * 
	 * @return ParamFile 单例对象
	 */
	public static ParamFileCore getInstance()
	{
		// Only the first call builds the instance; every later call returns that same object.
		if(null == sParamFile)
		{
			sParamFile = new ParamFileCore();
		}
		
		return sParamFile;
	}
	
	/**
	 * 初始化
	 */
	public void init()
	{
		if(!mHasInit)
		{
			LogUtils.i("trace", "ParamFile [init] start");
			mHasInit = true;
			
			// Depends on AndroidCrashHandler already holding a Context, since the path comes from
			// its files directory.
			String contentPath = AndroidCrashHandler.getInstance().getContext().getFilesDir().getAbsolutePath();
			mParamFile = new File(contentPath + "/param.acparamcfg");
			
			//如果上次生成的参数文件存在,则读取json形式并回调通知,处理完就删除
			if(mParamFile.exists())
			{
				LogUtils.i("trace", "ParamFile [init] param.acparamcfg exist");
				// Read before the delete below, because the old contents are lost afterwards; the
				// result is null if the file is empty or is not valid JSON.
				mOriParamJson = readParamFile();
				AndroidCrashHandler.getInstance();
				AndroidCrashHandler.handCommonCallCack("oriParamJson", mOriParamJson);
				LogUtils.i("trace", "ParamFile [init] mOriParamJson =" + mOriParamJson);
				
				//删除原始的参数文件
				LogUtils.i("trace", "ParamFile [init] delete original param.acparamcfg");
				// Once the delete succeeds, the exists() check below is true, so a fresh empty
				// file replaces the old one for this run.
				mParamFile.delete();
			}
			
			//创建新的参数文件
			if(!mParamFile.exists())
			{
				try
				{
					LogUtils.i("trace", "ParamFile [init] create param.acparamcfg");
					mParamFile.createNewFile();
				}
				catch (IOException e)
				{
					LogUtils.w("trace", "ParamFile [init] IOException=" + e);
					e.printStackTrace();
				}
			}

			if(mParamFile.exists())
			{
				LogUtils.i("trace", "ParamFile [init] param.acparamcfg create success");
			}
			
		}
		else
		{
			LogUtils.i("trace", "ParamFile [init] already init");
		}
	}
	
	/**
	 * 添加参数,由于当前为异步,添加的自定义参数还不能立刻得到.
	 */
	public void add(String key, String value)
	{
		LogUtils.i("trace", "ParamFile [add] param key=" + key + ", value=" + value);
		// Rejects a pair only when both sides are empty, so a pair with just one empty side is
		// still queued; the worker drops it later.
		if(TextUtils.isEmpty(key) && TextUtils.isEmpty(value))
		{
			LogUtils.w("trace", "ParamFile [add] param error");
			return;
		}
		
		// The deque is created without a capacity bound, so add() here does not block waiting for
		// space.
		mParamQueue.add(createParamUnit(key, value));
	}
	
	/**
	 * 开始使用参数队列
	 */
	public void start()
	{
		if(!mHasStart)
		{
			LogUtils.i("trace", "ParamFile [start] start");
			//队列不为空时,持续使用队列
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					mHasStart = true;
					// The loop has no exit. take() blocks while the queue is empty, and an
					// interrupt is only logged before the loop waits again.
					while(true)
					{
						try
						{
							ParamUnit unit = mParamQueue.take();
							String key = unit.mKey;
							String value = unit.mValue;
							LogUtils.i("trace", "ParamFile [start] unit key=" + key + ", value=" + value);
							
							if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
							{
								//参数加入json后,将整个json一次性写入到本地文件
								try
								{
									// put() replaces an existing key, so the last value wins.
									// Adding a=1 and then b=2 writes {"a":"1"} first and then
									// {"a":"1","b":"2"}.
									mNewParamJson.put(key, value);
									write2file(mNewParamJson.toString());
								}
								catch (JSONException e)
								{
									LogUtils.w("trace", "ParamFile [start] JSONException=" + e);
									e.printStackTrace();
								}
							}
							
							LogUtils.i("trace", "ParamFile [start] paramJson=" + mNewParamJson.toString());
						}
						catch (InterruptedException e)
						{
							LogUtils.w("trace", "ParamFile [start] InterruptedException=" + e);
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		else
		{
			LogUtils.i("trace", "ParamFile [start] already start");
		}
	}
	
	/**
	 * 保存自定义json参数到文件
	 */
	private void write2file(String writeData)
	{
		if(TextUtils.isEmpty(writeData) && (null != mParamFile && !mParamFile.exists()))
		{
			LogUtils.i("trace", "ParamFile [write2file] param error");
			return;
		}
		
		BufferedWriter mWriter = null;
		
		try
		{
			// append=false truncates the file, so it always holds one complete JSON object instead
			// of a series of fragments.
			mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mParamFile, false)));
			mWriter.write(writeData);
		}
		catch (FileNotFoundException e)
		{
			LogUtils.w("trace", "ParamFile [write2file] FileNotFoundException e=" + e);
		}
		catch (IOException e)
		{
			LogUtils.w("trace", "ParamFile [write2file] IOException e=" + e);
		}
		finally
		{
			if (null != mWriter)
			{
				try
				{
					mWriter.close();
				}
				catch (IOException e)
				{
					LogUtils.w("trace", "ParamFile [write2file] IOException" + e);
				}
			}	
		}
	}
	
	/**
	 * 读取参数json文件,并把文件中的内容转成json对象返回
	 */
	public JSONObject readParamFile()
	{
		if(null == mParamFile)
		{
			LogUtils.w("trace", "ParamFile [write2file] mParamFile is null");
			return null;
		}
		
		if(!mParamFile.exists())
		{
			LogUtils.w("trace", "ParamFile [write2file] mParamFile is not exists");
			return null;
		}
		
		StringBuffer data = new StringBuffer();
		BufferedReader mRead = null;
		
		try
		{
			LogUtils.w("trace", "ParamFile [write2file] mParamFile size =" + mParamFile.length());
			mRead = new BufferedReader(new FileReader(mParamFile));
			String tempString = null;
			
			// Lines are joined without separators, which matches the single-line text that
			// write2file produces.
			while(null != (tempString = mRead.readLine()))
			{
				LogUtils.w("trace", "ParamFile [readParamFile] tempString=" + tempString);
				data.append(tempString);
			}
		}
		catch(Exception e)
		{
			LogUtils.w("trace", "ParamFile [readParamFile] Exception=" + e);
		}
		finally
		{
			if(null != mRead)
			{
				try
				{
					mRead.close();
				}
				catch (IOException e)
				{
					LogUtils.w("trace", "ParamFile [readParamFile] IOException=" + e);
				}
			}
		}

		LogUtils.i("trace", "ParamFile [readParamFile] data.toString()=" +data.toString());
		JSONObject paramJson = null;
		
		// A freshly created, empty file yields null rather than an empty JSONObject.
		if(!TextUtils.isEmpty(data.toString()))
		{
			try
			{
				paramJson = new JSONObject(data.toString());
			}
			catch (JSONException e)
			{
				LogUtils.w("trace", "ParamFile [readParamFile] JSONException=" +e);
			}
			
			
		}	
		
		return paramJson;
	}
	
	/**
	 * 获取上次生成的参数json
	 */
	public JSONObject getOriParam()
	{
		// Stays null unless init() found and parsed a file from the previous run.
		if (null == mOriParamJson)
		{
			return null;
		}
		
		return mOriParamJson;
	}
	
	/**
	 * 获取本次生成的参数json
	 */
	public JSONObject getNewParam()
	{
		// Returns the live object that the worker thread keeps modifying, not a snapshot.
		if (null == mNewParamJson)
		{
			return null;
		}
		
		return mNewParamJson;
	}
	
	public ParamUnit createParamUnit(String key, String value)
	{
		ParamUnit unit = new ParamUnit();
		unit.mKey = key;
		unit.mValue = value;
		return unit;
	}
}
