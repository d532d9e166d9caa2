package com.valmelia.messagepod_display_android.application;

/**
 * Shared constants: server result codes, file-transfer error codes, ports, REST paths and size
 * limits. Callers compare server results against these values, so each number must stay as it is.
 */
public class Defs {

    public static final int NO_ENTERPRISE = 1;      // 엔터 프라이즈 오류
    public static final int NO_MEMBER = 2;          // 회원 아님.
    public static final int PWD_MISMATCH = 3;       // 비밀번호 불일치.
    public static final int UNAUTH = 4;             // 인증 안됨.
    public static final int ERR_SERVER_TYPE = 5;    // 서버 타입 오류
    public static final int NO_ROOM = 6;            // 방 없음.
    public static final int ERR_INVITE = 7;            // 방 초대 오류
    public static final int KEY_MISMATCH = 8;       // 키 불일치
    public static final int NOT_IN_MEMBER = 9;      // 맴버 정보 없음.
    public static final int NO_DB_DATA = 10;        // DB 데이터 없음.

    public static final int CHECK_SERVICE = 201;	// check service
    public static final int STOP_SERVICE = 200;		// 서비스 중지

    /**
     * Zero means success. The other result codes fall into separate numeric bands: 1-10 for login
     * and room errors, 100-105 for server errors, 200-201 for service state, 300 for unhandled
     * errors, 500-510 for file transfer, and 20000 for timeout.
     */
    public static final int SUCCESS = 0;			// 성공
    public static final int ERR_DB = 100;			// db 에러
    public static final int ERR_PARAM = 101;		// 파라미터 오류
    public static final int ERR_REDIS = 102;		// redis 에러
    public static final int ERR_BUF = 103;			// buf 에러
    public static final int ERR_SERVICECODE = 104;	// unknow servicecode
    public static final int ERR_ENCRYPTION = 105;	// 암호화 에러.
    public static final int ERR_SYSTEM = 300;		// 처리하지 못한 에러(runtime error등)
    public static final int ERR_TIMEOUT = 20000;		// 타임아웃


    public static final int FILE_OPEN_ERR	        = 500;    //화일 열기 에러
    public static final int RUNTIME_ERR				= 501;    //Runtime Exception 에러
    public static final int FILE_SIZE_ERR			= 502;    //서버에 설정된 화일업로드 사이즈 보다 큰경우
    public static final int FILE_OPEN_TYPE_ERR		= 503;    //화일 업로드할 수 없는 타입 입니다.(서버에 가입에서 허용하지 않음)
    public static final int FILE_WRITE_ERR          = 504;    //화일 write 에러
    public static final int FILE_SESSION_UNLIKE     = 505;    //화일이 업로드되는 데 서버와의 session이 맞지않음
    public static final int FILE_NOT_COMPLETE_UPLOAD= 506;    //크라이언트에서 화일을 중간에 지워버리거나 중간에 input이 끊어진경우
    public static final int FILE_READ_ERR           = 507;    //화일 read 에러
    public static final int DISK_SAPCE_ERR          = 508;    //디스크 용량확보 안되서 디스크 에러
    public static final int FILE_DB_NOT_FOUND       = 509;    //디비 검색실패
    public static final int FILE_TYPE_ERR           = 510;    //허용되지 않는 파일 타입

    /**
     * Thumbnail edge bounds in the same unit as the callers use. The minimum, 44, must stay at or
     * below the maximum, 128.
     */
    public static final int MIN_THUMBNAIL_SIZE = 44;
    public static final int MAX_THUMBNAIL_SIZE = 128;

    /**
     * The gateway, chat and file servers each listen on their own port.
     */
    public static final int PORT_GATEWAY = 84;					// GATE WAY 포트
    public static final int PORT_CHAT_SERVER = 30030;           //Chat Server port
    public static final int PORT_FILE_SERVER = 44000;			// 파일 업로드 서버 포트

    public static final String ENTER_CODE = "jirancomms";		// 그룹 코드

    //URL rest api
    public final static String URL_GROUP_MAP 		    = "groupmap";		// 네트워크 맵 가지고 오기.
    public final static String URL_PROFILE_IMAGE_LATEST = "/latest";		// 최신 버전 이미지명.
    public final static String URL_PROFILE_IMAGE_FIND   = "/findImage";	// 서버에서 이미지 가져오기.
    public final static String URL_PWD_POLICY			= "/api/security/passPolicy";
    public final static String URL_GET_SERVER            = "app/server";

    public final static String URL_GIGAPOD_LOGIN		= "app/pb/auth/login";
    public static final String URL_GIGAPOD_FOLDER_LIST  = "app/item/lists";
    public static final String URL_GIGAPOD_DOWNLOAD_FILE= "app/item/download";
    public static final String URL_GIGAPOD_DOWNLOAD_IMAGE= "app/item/image";

    /**
     * Maximum length for a message digest.
     */
    public static final int DIGEST_MAX_LENGTH = 200;
    public static final int TALK_MSG_MAX_LENGTH = 10000;
    /**
     * Number of talk-log entries requested per page.
     */
    public static final int REQUEST_TALKLOG_LIMIT = 20;
    public static final int BOOKMARK_COUNT_LIMIT  = 5;

    /**
     * The product is computed as an int, 10 * 1024 * 1024 = 10,485,760 bytes, which fits before it
     * widens to long. This field is not final, so any code can reassign it at runtime.
     */
    public static long IMAGE_MAX_SIZE = 10*1024*1024;  //이미지 사이즈 최대 10MB

    public static enum FILE_TYPE {
        DOCUMENT, IMAGE, AUDIO, VIDEO, ZIP, ETC
    }
}
