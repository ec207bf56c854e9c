package com.belrarix.nativeuart.nativeuart;

import com.unity3d.player.UnityPlayer;

public class NativeuartListener {
    //멤버 변수
    String UnityObjName = "";       //유니티 오브젝트 이름 지정

    /**
     * <pre>
     * Nativeuart 리스너 초기화 함수
     * 초기 설정 시 바인드할 유니티 객체를 등록함
     * param : unity object name
     * </pre>
     * @param UnityObject 송신할 유니티 오브젝트 명
     */
    public NativeuartListener(String UnityObject) {
        UnityObjName = UnityObject;
    }

    /**
     * <pre>
     * Nativeuart 이벤트 리시버
     * param : status
     * </pre>
     *
     * @param Status status
     */
    public void onReceive(int Status, int Param0, int Param1, String Data , Object Data2) {
        // Unknown status codes send nothing. Only status 22 uses Data2 rather than Data, and a
        // null Data2 sends nothing.
        switch (Status) {
            case -1:    // 에러
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgSerlalError", Data);
                break;
            case 1:     // 장치 검색
                // Param0 is the device count. For example, 2 gives "2 device(s) found \n".
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceCount", Integer.toString(Param0) + " device(s) found \n");
                break;
            case 12:    // 연결
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceConnect", Data);
                break;
            case 11:    // 장치 정보
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgDeviceInfo", Data);
                break;
            case 21:    // 수신 바이트 수
                UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadDataCount", Integer.toString(Param0) + " buffer received \n");
                break;
            case 22:    // 데이터 수신
                if (Data2 != null) {
                    UnityPlayer.UnitySendMessage(UnityObjName, "MsgReadData", (String)Data2);
                }
        }
    }
}
