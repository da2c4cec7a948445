package com.draralia;

public interface GlobalObserver
{
    int SERVER_STATE_DISCONNECT = 0;    //已断开
    int SERVER_STATE_CONNECTING = 1;    //连接中
    int SERVER_STATE_CONNECTED = 2; //已连接
    int SERVER_STATE_CONNECT_FAIL = 3;  //连接失败

    int MSG_CONNECT_ON_EVENT = 1;   //连接到服务器连接状态事件发送
    int MSG_REQUEST_CONNECTION = 2; //触发客户端连接服务器

	/**
	 * 全局事件通知
	 * @param event
	 * @param msg
	 * @return void
	 */
	void OnGlobalEvent(int event, String msg);

    /**
     * Receives typed ZEventCode values, whereas OnGlobalEvent gets a raw int event.
     */
    interface OnServerObserver {

		/**
         * @param event
         * @param msg
         */
        void onEvent(ZEventCode event, String msg);
    }
}
