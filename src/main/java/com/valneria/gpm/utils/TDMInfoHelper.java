/*
 * Fills its public device fields at construction by reflection. Each public field carrying
 * DeviceAnnotation names a key, which is read from the TDataMaster singleton as a long or a string
 * depending on the field's type. Unavailable values become 0 or an empty string.
 */
package com.valneria.gpm.utils;

import com.tdatamaster.tdm.TDataMaster;
import com.tdatamaster.tdm.device.DeviceInfo;

import java.lang.reflect.Field;

public class TDMInfoHelper {

	public String deviceString1 = "";
	public String deviceString2 = "";
	public String deviceString3 = "";
	public String deviceString4 = "";

	public long deviceLong;

	public TDMInfoHelper()
	{
		// getFields returns only public fields, so a non-public annotated field would be skipped.
		Field[] fields = TDMInfoHelper.class.getFields();
		for(Field field: fields)
		{
			if(field.isAnnotationPresent(DeviceAnnotation.class))
            {
				DeviceAnnotation annotation = field.getAnnotation(DeviceAnnotation.class);
				String key = annotation.value();
				String className = field.getType().getName();
				try {
					// Only the primitive long type takes this branch; every other field type is
					// filled with a string.
					if("long".equals(className))
					{
						field.set(this, readLongDeviceInfo(key));
						// Logging calls the reader again, so each key is queried twice.
						GPMLogger.logDebugAndroid(key + "  " + readLongDeviceInfo(key));
					}
					else
					{
						field.set(this, readStringDeviceInfo(key));
						GPMLogger.logDebugAndroid(key + "  " + readStringDeviceInfo(key));
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					GPMLogger.logInfoException(e, "Dynamic set value failed: " + field.getName());
				}
            }
		}
	}

	private long readLongDeviceInfo(String key)
	{
		DeviceInfo deviceInfo = TDataMaster.getInstance().getLongDeviceInfo(key);
		// Status 0 or 1 is taken as a usable value; any other status yields 0.
		if(deviceInfo.status == 0 || deviceInfo.status == 1)
		{
			return (Long)deviceInfo.value;
		}
		else
		{
			return 0;
		}
	}

	private String readStringDeviceInfo(String key)
	{
		DeviceInfo deviceInfo = TDataMaster.getInstance().getStringDeviceInfo(key);
		if(deviceInfo.status == 0 || deviceInfo.status == 1)
		{
			return (String)deviceInfo.value;
		}
		else
		{
			return "";
		}
	}
}
