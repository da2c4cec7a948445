package com.cydedex.api;

import org.json.JSONArray;

/**
 * 批量发送检测记录
 */
public class ArrayRecordSender {

    /**
     * 批量发送检测记录
     * 
     * @param id 检测的唯一ID
     * @param msgid 检测的消息ID
     * @param modelId 检测模型的ID
     * @param record 检测实体
     * @return 是否发送成功
     */
    public static boolean sendRecordsAlt(String id, String msgid, String modelId, JSONArray record) {
        // Forwards with no picture and needPicture false.
        return sendRecordsInternal(id, msgid, modelId, record, null, false);
    }

    /**
     * 批量发送检测记录，错误码为0时按200上报
     * 
     * @param strDeviceId 设备ID
     * @param strListenId 检测的消息ID
     * @param nErrCode 错误码
     * @param record 检测实体
     * @return 是否发送成功
     */
    public static boolean sendRecordsByCode(String strDeviceId, String strListenId, int nErrCode, JSONArray record) {

        // An error code of 0 is reported as "200" and any other code is sent as its decimal string
        // in the model-id slot. For example, 0 gives "200" and 5 gives "5".
        return sendRecords(strDeviceId, strListenId,
                String.valueOf(nErrCode == 0 ? 200 : nErrCode), record);
    }

    /**
     * 批量发送检测记录，当前直接返回 true
     * 
     * @param strDeviceId 设备ID
     * @param strListenId 检测的消息ID
     * @param strModelId 检测模型的ID
     * @param record 检测实体
     * @return 始终为 true
     */
    public static boolean sendRecordsInternal(final String strDeviceId, final String strListenId,
            final String strModelId, final JSONArray record, final String picture, boolean needPicture) {

        return true;
    }

    public static boolean sendRecords(final String strDeviceId, final String strListenId, final String strModelId,
            final JSONArray record) {

        // Identical to sendRecordsAlt, apart from the parameter names.
        return sendRecordsInternal(strDeviceId, strListenId, strModelId, record, null, false);
    }
}
