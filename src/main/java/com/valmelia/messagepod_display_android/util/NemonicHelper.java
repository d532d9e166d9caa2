/*
 * Talks to a printer reached by MAC address through nemonicWrapper. A lazily created shared
 * instance holds one printer item, and every query or print opens a fresh connection to that item
 * inside try-with-resources, so the printer is closed when the call ends. Failures are caught and
 * turned into the sentinel -64, or an empty name, and convertValueToString shows -64 as the
 * timeout message under either type. convertValueToString turns raw status and paper-colour codes
 * into Korean display text. The inner wrapper class applies print settings and scales the image
 * before printing.
 */
package com.valmelia.messagepod_display_android.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.common.base.Strings;
import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.nemonic.PrinterListItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import dalrotix.nemonicsdk.nemonicWrapper;

public class NemonicHelper {
    /**
     * Created once by getInstance and then reused; the stored printer preference is only read
     * while this is null, so setMacAddr is how to point the instance at another printer later.
     */
    private static NemonicHelper INSTANCE;

    public static final int SELECT_PHOTO = 101;
    public static final int REQUEST_ENABLE_READ_EXTERNAL_STORAGE = 100;

    /**
     * Selectors for the command argument of convertValueToString; TEMPLATE_STATUS has no table
     * there, so it and any other value yield "Unknown Error".
     */
    public static final int TYPE_PRINTER_STATUS = 1;
    public static final int TYPE_PAPER_COLOR = 2;
    public static final int TEMPLATE_STATUS = 3;

    /**
     * The printer every call connects to; a blank item when no printer is stored.
     */
    private PrinterListItem mItem;

    public static NemonicHelper getInstance() {
        if (INSTANCE == null) {
            // A null or empty preference gives a blank item with an empty MAC address instead of
            // being parsed.
            if (Strings.isNullOrEmpty(Prefs.PREF_CURRENT_PRINTER.get())) {
                INSTANCE = new NemonicHelper();
            } else {
                INSTANCE = new NemonicHelper(Prefs.PREF_CURRENT_PRINTER.get());
            }
        }
        return INSTANCE;
    }

    public NemonicHelper() {
        mItem = new PrinterListItem("", "");
    }

    public NemonicHelper(String encodedItem) {
        mItem = PrinterListItem.parse(encodedItem);
    }

    /**
     * Replaces the in-memory item used by all later calls; nothing here stores it in Prefs.
     */
    public void setMacAddr(PrinterListItem item) {
        mItem = item;
    }

    public int getStatus() {
        // The connection is opened in the constructor and closed by close() when the block exits,
        // even after the return; an exception from the query or from close lands in the catch, and
        // -64 is returned instead.
        try (NemonicWrapperClosable closable = new NemonicWrapperClosable(mItem.getMacAddr())) {
            return closable.getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -64 is the code convertValueToString shows as a timeout, so callers cannot tell a caught
        // exception from a real timeout.
        return -64;
    }

    public int getPaperColor() {
        try (NemonicWrapperClosable closable = new NemonicWrapperClosable(mItem.getMacAddr())){
            return closable.getPagerColor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -64;
    }

    public String getPrinterName() {
        try (NemonicWrapperClosable closable = new NemonicWrapperClosable(mItem.getMacAddr())) {
            return closable.getPrinterName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty name when the connection or query throws.
        return "";
    }

    public int print(String localUri) {
        try (NemonicWrapperClosable closable = new NemonicWrapperClosable(mItem.getMacAddr())) {
            closable.print(localUri);
            // The result is the paper colour read after printing, not the print outcome, which the
            // wrapper only logs; a skipped print (no image or printer not ready) still returns a
            // colour.
            return closable.getPagerColor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -64;
    }

    /**
     * 타입별 에러 코드표를 정리 합니다.
     */
    public static String convertValueToString(int resultNum, int command) {
        // Status codes: negative values are connection and initialisation failures, 0 is OK, and
        // 2, 4, 8 and 16 are single printer conditions; any other value, such as 6, falls to the
        // default and comes back as "6 / Unknown Error".
        if (command == TYPE_PRINTER_STATUS) {
            switch (resultNum) {
                case -1007:
                    return "지원되지 않는 용지입니다";
                case -1002:
                    return "블루투스 초기화에 실패했습니다";
                case -1000:
                    return "프린터 초기화에 실패했습니다";

                case -128:
                    return "블루투스가 활성화 되있지 않습니다";
                case -64:
                    return "요청시간이 초과 했습니다";
                case -32:
                    return "블루투스 연결이 실패 했습니다";
                case -8:
                    return "블루투스 연결이 해제 되었습니다";
                case -4:
                    return "블루투스 연결이 해제 되었습니다";
                case -2:
                    return "블루투스가 연결되어 있지 않습니다";

                case 0:
                    return "0 / OK";
                case 2:
                    return "프린터 용지가 없습니다";
                case 4:
                    return "프린터 커버가 열려있습니다";
                case 8:
                    return "프린터 온도가 높습니다";
                case 16:
                    return "용지가 걸렸습니다";

                default:
                    return resultNum + " / Unknown Error";
            }
        } else {
            // The colour table reuses the negative connection codes and adds -1 for unsupported
            // paper; colour codes 4 and 6 are absent and go to the default.
            if (command == TYPE_PAPER_COLOR) {

                switch (resultNum) {
                    case -128:
                        return "블루투스가 활성화 되있지 않습니다";
                    case -64:
                        return "요청시간이 초과 했습니다";
                    case -32:
                        return "블루투스 연결이 실패 했습니다";
                    case -8:
                        return "블루투스 연결이 해제 되었습니다ㅣ";
                    case -4:
                        return "블루투스 연결이 해제 되었습니다ㅣ";
                    case -2:
                        return "블루투스가 연결되어 있지 않습니다";
                    case -1:
                        return "-1/ Not Supported Paper";
                    case 0:
                        return "흰색";
                    case 1:
                        return "노란색";
                    case 2:
                        return "녹색";
                    case 3:
                        return "청색";
                    case 5:
                        return "분홍색";
                    case 7:
                        return "빨강색";
                    default:

                        return resultNum + " / Unknown Error";
                }
            }
        }
        // Reached only when command is neither TYPE_PRINTER_STATUS nor TYPE_PAPER_COLOR.
        return "Unknown Error";
    }

    /**
     * Wraps one nemonicWrapper opened for a single call; AutoCloseable lets the try-with-resources
     * blocks above close the printer on every exit path.
     */
    class NemonicWrapperClosable implements AutoCloseable {

        private nemonicWrapper mWrapper;

        public NemonicWrapperClosable(String macAddr) {
            mWrapper = new nemonicWrapper(GlobalApplication.INSTANCE);
            try {
                mWrapper.openPrinter(macAddr);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        public int getStatus() {
            return mWrapper.getPrinterStatus();
        }

        public int getPagerColor() {
            return mWrapper.getPaperColor();
        }

        public String getPrinterName() {
            return mWrapper.getPrinterName();
        }

        public void print(String localUri){
            // Print settings are applied before every print, since each call uses a new wrapper.
            mWrapper.setTimeoutConstant(100);
            mWrapper.setBrightnessLevel(128);
            mWrapper.setContrastLevel(0);

            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + localUri);
            if(bitmap != null){
                // Prints only when the status reads 0 (OK); any other status skips printing
                // without a message.
                if(mWrapper.getPrinterStatus() == 0){
                    // scale to the 576-pixel print width, keeping the aspect ratio
                    int height = (int)((float)bitmap.getHeight() / (float)bitmap.getWidth() * 576.0f);
                    // For a 1000 x 800 bitmap the height is 800 / 1000 * 576 = 460.8, truncated to
                    // 460; the print result code is converted with the status table and only
                    // logged.
                    Log.d(NemonicWrapperClosable.class.getSimpleName(), "doPrint result: " + NemonicHelper.convertValueToString(mWrapper.print(bitmap, 576, height, 1), TYPE_PRINTER_STATUS));
                }
            }
        }

        @Override
        public void close() throws Exception {
            // Runs on every exit from the try blocks in NemonicHelper; an exception here reaches
            // that method's catch.
            mWrapper.closePrinter();
        }
    }

}
