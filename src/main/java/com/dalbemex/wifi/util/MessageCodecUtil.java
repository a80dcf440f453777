package com.dalbemex.wifi.util;

import android.util.Log;

import com.dalbemex.nearfield.util.SDKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Byte 数组与对象之间转换
 * 
 */
public class MessageCodecUtil {

	public static boolean isByteArray(Object obj) {
		Class<? extends Object> cls = obj.getClass();
		if (cls.isArray()) {
			Class c = cls.getComponentType();
			if (c.isAssignableFrom(byte.class))
				return true;
		}
		return false;
	}

	public static byte[] objectToByte(Object obj, boolean needZip) {
		try {
			// 生成ByteArrayOutputStream对象，此对象作为ObjectOutputStream对象的输出流
			ByteArrayOutputStream bof = new ByteArrayOutputStream();
			// 生成ObjectOutputStream对象，输入源为bof
			BufferedOutputStream bos;
			ObjectOutputStream oos;
			GZIPOutputStream gos = null;
			if (needZip) {
				gos = new GZIPOutputStream(bof);
				bos = new BufferedOutputStream(gos);
				oos = new ObjectOutputStream(bos);
			} else {
				bos = new BufferedOutputStream(bof);
				oos = new ObjectOutputStream(bos);
			}
			// 写入obj对象，写入后bof字节流对象中便有内容了
			oos.writeObject(obj);
			oos.flush();
			bos.flush();
			if (needZip) {
				gos.close();
			}

			// 生成字节数组
			byte[] bt = bof.toByteArray();
			return bt;
		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
			return null;
		}

	}

	public static Object byteToObject(byte[] b, boolean needZip) {
		try {
			// 生成ByteArrayInputStream对象
			ByteArrayInputStream isb = new ByteArrayInputStream(b);
			// 生成ObjectInputStream对象
			BufferedInputStream bis;
			ObjectInputStream ois;
			GZIPInputStream gzis;
			if (needZip) {
				gzis = new GZIPInputStream(isb);
				bis = new BufferedInputStream(gzis);
				ois = new ObjectInputStream(bis);
			} else {
				bis = new BufferedInputStream(isb);
				ois = new ObjectInputStream(bis);
			}
			// 从ois中读取对象并赋值给obj
			Object obj = ois.readObject();
			return obj;

		} catch (Exception e) {
			SDKLog.e(Log.getStackTraceString(e));
			return null;
		}
	}
}
