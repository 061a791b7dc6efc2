/*
 * Prints a transaction receipt on a built-in serial printer from a JSON transaction object.
 * printReceipt stores the ApiClient, posts a "print" command to SerialPortManager on the main
 * thread, and chooses connect4GPrinter or connect3GPrinter by the device model prefix. Each
 * connect method powers the printer through PowerManager, opens a PrinterInstance on a fixed
 * serial path and, if the connection opens, hands off to printContent. printContent first calls
 * parseTransaction, which fills instance fields (amounts, status, card label, PIN/signature text)
 * that the printing steps then read. A closed connection, a non-zero printer status or a missing
 * firmware method is reported as "MD59" through controller.sendResult, so controller must be set
 * before any connect or power method runs.
 */
package com.rennetix.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.privavel.serial.SerialPortManager;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptPrinter {
    LinearLayout headerLayout;
    LinearLayout merchantLayout;
    LinearLayout dateTimeLayout;
    LinearLayout midLayout;
    LinearLayout invoiceLayout;
    LinearLayout cardLayout;
    LinearLayout amountLayout;
    LinearLayout cashbackLayout;
    LinearLayout signatureLayout;
    LinearLayout footerLayout;
    RelativeLayout logoContainer;
    RelativeLayout titleContainer;
    RelativeLayout totalContainer;
    ImageView logoImage;
    Button printButton;
    /**
     * Holds the last parsed transaction code as a string. It stays "1" until parseTransaction
     * overwrites it with the JSON value, or with "NA" when that key is absent.
     */
    String transactionType = "1";
    ScrollView scrollView;
    private String merchantName, tipAmountText, batchNumber, terminalId,
            invoiceNumber, dateText, timeText, merchantId,
            cashBackText, baseAmountText, enquiryText, cardLabel,
            cardTypeText, cardNumberText, rrnNumber, applicationId,
            tvrValue, tsiValue, acValue, cashbackCodeText, descriptionText;

    private String merchantAddress;


    private String statusText, declinedText, approvedText,
            signatureStatus, pinStatus;

    /**
     * These are static, so every ReceiptPrinter instance shares one copy. parseTransaction
     * overwrites totalDisplay on each call, so the value reflects whichever instance parsed last.
     */
    public static String headerText, footerText, receiptTitle, totalDisplay, copyLabel;
    private String stanNumber;
    private String retrievalReferenceNumber;
    private String transactionId;
    /**
     * statusMessage starts as "" so that the endsWith("Declined") check in parseTransaction is
     * false before any status code has been seen. It is only reassigned for recognised status
     * codes, so an unrecognised code keeps the previous call's value.
     */
    private String serialDeviceName, statusMessage = "";
    private String devicePath;
    private int baudRate;
    private boolean printStarted;
    private String uri;
    private View headerView;
    private View footerView;
    private ImageView topLogoImage;
    private ImageView bottomLogoImage;
    private ImageView statusIcon;
    private ImageView cardIcon;
    private ImageView signatureImage;

    private String agreementHeader, pinSignatureText;
    private String cardSchemeText, approvalCode, transactionStatus, pinVerifiedText, signatureCapturedText;
    private String bankNameText, branchText;
    private String receiptFooterText, customerCopyText, versionText, dividerText;
    private ImageView qrImage;
    private JSONObject receiptJson;
    private String payeeName, payerName, billerId;
    private View leftSpacerView;
    private View rightSpacerView;
    private String deviceModel;
    public Button reprintButton;
    public Button closeButton;
    public static Button sharedActionButton;
    ApiClient controller;
    /**
     * Set by connect3GPrinter or connect4GPrinter to the instance opened on their serial path.
     * printContent receives it as a parameter rather than reading this field.
     */
    public PrinterInstance printerInstance;
    /**
     * Passed to PrinterInstance.getPrinterInstance as its callback handler. Every message code
     * only reaches the logging line, because the switch has no case that acts.
     */
    private Handler printerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            TraceLogger.info("@@@@@@@@@@@@" + msg.what);
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
    /**
     * The amounts are kept as fields because parseTransaction computes them and printContent
     * formats them afterwards. Tip and cashback are reset on every parse. baseAmount and
     * instantDiscountValue are only assigned when their JSON keys are present, so they otherwise
     * keep the previous transaction's value.
     */
    private double cashBackValue = 0.0;
    private double instantDiscountValue = 0.0;
    private double totalAmount = 0.0;
    private double tipAmount = 0.0;
    private double baseAmount = 0.0;
    private String transactionMode;
    private String cardHolderName;
    private String enquiryId = "";
    private String cashBackCode = "";
    private Bitmap logoBitmap;
    private String batchStatus, settlementStatus;
    private boolean logoLoaded = false;
    Spanned agreementText;
    private String agreementTitle;
    private String agreementBody;
    private String agreementSuffix;
    private String acquirerName;
    /**
     * Only touched when a tip is present, and then only if it is non-null. Without a layout, the
     * tip is still carried in tipAmountText.
     */
    private LinearLayout tipLayout;
    private String receiptNoteText;
    private String amountDueText, changeText;
    private String authCodeText;
    private String referenceText;

    /**
     * Issues the same devicePowerOnoffs(1, 11189230) call that init4GPower makes, but without the
     * NoSuchMethodError guard.
     */
    private void powerOn(Context context) {
        PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mPowerManager.devicePowerOnoffs(1, 11189230);
    }

    /**
     * The "print" serial command is posted to the main looper, so it runs asynchronously relative
     * to the printer connection that follows on the calling thread. controller is stored first
     * because parseTransaction and every failure path dereference it.
     */
    public void printReceipt(final ApiClient controller, Context context, PrinterInstance printerInstance, JSONObject jsonObject) {
        this.controller = controller;
        TraceLogger.info("----------buttonPrint--------");
        Handler mUiHandler = new Handler(Looper.getMainLooper());
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                SerialPortManager.getInstance().sendDataToDevice("print");

            }
        });

        String modelName = controller.getModel();
        TraceLogger.debug("Model " + modelName);
        // Models starting "SPPF-4", "SPPL 4", "MT6737N" or "SPPF 4" use the 4G path. Models
        // starting "SPPF-3", "SPPL 3" or "Rennetix", and every other model, use the 3G path, so
        // the final else behaves exactly like the 3G branch.
        if (modelName.startsWith("SPPF-4") || modelName.startsWith("SPPL 4") || modelName.startsWith("MT6737N") || modelName.startsWith("SPPF 4")) {
            TraceLogger.debug("4G Print Start::::::" + modelName);
            connect4GPrinter(context, jsonObject);
        } else if (modelName.startsWith("SPPF-3") || modelName.startsWith("SPPL 3") || modelName.startsWith("Rennetix")) {
            TraceLogger.debug("3G Print Start::::::" + modelName);
            connect3GPrinter(context, jsonObject);
        } else {
            TraceLogger.debug("Default Print Start::::::" + modelName);

            connect3GPrinter(context, jsonObject);
        }

    }


    /**
     * Chains serial commands with a 20 ms gap. Message 888 sends "00" and then schedules 1000,
     * which sends "print". Message 999 sends "00" and then schedules 1001, which sends the fixed
     * hex command string. Any other code is ignored after the superclass call.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    SerialPortManager.getInstance().sendDataToDevice("print");
                    break;
                case 1001:

                    SerialPortManager.getInstance().sendDataToDevice("07 C6 04 00 FF 8A 08 FD 9E");
                    break;
                case 888:
                    SerialPortManager.getInstance().sendDataToDevice("00");
                    sendEmptyMessageDelayed(1000, 20);
                    break;
                case 999:
                    SerialPortManager.getInstance().sendDataToDevice("00");
                    sendEmptyMessageDelayed(1001, 20);
                    break;
            }
        }
    };

    /**
     * Returns the same constant Base64 string on every call. printContent takes its header image
     * from BankLogoStore instead.
     */
    protected String getReceiptLogo() {
        String receiptLogo = "Qk0eEgAAAAAAAD4AAAAoAAAAXgEAAGgAAAABAAEAAAAAAOARAADEDgAAxA4AAAAAAAAAAAAAAAAAAP///wD//////////////////////////////////////////////////////////P/////////////////////////////////////////////////////////8//////////////////////////////////////////////////////////z//////////////////////////////////+H//////////////////////P//////////////////////////////////4P/////////////////////8///////////////////////////////////gf/////////////////////z///////////////////////////////////x//////////////////////P///////////////////////////////////n/////////////////////8///////////////////////////////////+P/////////////////////z///////////////////////////////////4//////////////////////P8/+f/A///Bnz/P8MfwP5/4H/Dwecfx/Bn//j/8H/wZ4///H4/8D+P4/hz8/h/w/wB//4CPH8/AR+Afj/AH4MARx/H4Cf/+H/AH8Anj//8fj/gH4/j4APz+H/D+AD//AA8fz4AHwA+P4APAwAHH8fAB//4f4APwAeP//h8P8APj+PAA/P4f8P4+H/8eDx/PjweHh4/D48eHw8fx4+H//h/D4+Hh4//+Dwfh4eP48eD8/h/w/D8f/j8PH88fhw/Hj8fxx4/jx/Hj8f/8D8fx4/Hj//4PB+Px4/jj8Pz8D+B8fx/+P48fzx/HH+OPx/HHj+PH8cfx//wPx/Hj8eP//g8Hx/jj+OP4/PyP4nx///4/jx/OP8cf/4//8ceP88fxx/H//I+P8eP54//8TyfH+OP44/j8/M/mfP///j+PH84/xz//j//Bx4fzx/HH+f/8x4/44/nj//xOI8f44/jH+Pz8z+Z4///+P48fzj/HP/+P/gPHwHPH8c/5//jHj/jj+eP//MZjx/jj+Mf4/PjPxjgAD/4/jx/OP8cAA4/4B8fgA8fxz/n/+MeP+OP54//8xmPH+OP4x/j8+MfGOAAP/j+PH84/xwADj+APx/gDx/HP+f/554/44/nj//jmc8f44/jH+Pz4x8Y8AA/+P48fzj/HAAOP4H/H/8PH8cf5//Hjj/jj+eP/+ORxx/jj+Mf4/Pnnxzz/j/4/jx/OP8cf44/D/8f/88fxx/H/8eOP+OP54//45HHH+OP45/j8+efPHH+f/j+PH88/xx/jj8f/x8/zx/HH8f/z44/x4/nj//ng8cf44/jj+Pzx448cfx/+P48fjx+HH8ePx+PHx/PD8cfx/+Pxx/Hj+eH/8eDxx/Hh+OPw/PHjjx4+H/4/jw+PD4ePx4fH48fH48Ph4+H/4/HD4eP54f/x8Pjj8eH44fD88fOPHgw//j+PBw+GB4MPgGGHAcHDwMPhwf/n8eHD4/ngH/Hw+ODD4BjwwPzz85+fAH/+P48gH8AHwB+QYAcB4AfEA/AB/8f48Afj+eAP8/D48APgGPgA/OPxH4+A//4/jzA/4EfgP5hwDwHwD8YH+BH/x/j4D+P54h/j8fj4D+IY/Aj84/Efj///////////x////f//x///////8f////////////////////j/+Pzj8R+P///////////H///////H///////x////////////////////+P/4/OP4P4///////////8f//////8f///////H////////////////////4//j85/g/x///////////x///////x///////8f////////////////////j/+PzH+D/H///////////H///////H///////x////////////////////+P/4/Mf4P8f//////////8f//////+f///////H////////////////////4//j8x/x/x///////////x///////////////8f////////////////////j/+Pz//////////////////////////////////////////////////////////P/////////////////////////////////////////////////////////8//////////////////////////////////////////////////////////z//////////////////////////////////////////////////////////P/////////////////////////////////////////////////////////8///////////+AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/8AAAD4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AAAAP+AAAAeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/4AAAB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AAAAP+AAAAeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/4AAAB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AP//////8AeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8A///////wB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwD///////AHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AP//////8AeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8A///////wB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwD///////AHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AP//////8AeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8A///////wB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwD///////AHgAAAAAAAAAAAAAAAAAAeAAAAAAAAAAQAAAAAAAAAAAAAAA8/AP//////8AeAA/4Af4H//4AD/AAAAf/wAAAP//8B/wAP+H+AH+B/gA/8Dz8A/+AAAD/wB4AD/gB/gf//4AP8AAAH//wAAA///+D/AA/4f4A/4H/AH/wPPwD/wAAAP/AHgAP+AH+B///4A/wAAB///gAAD///8P+AD/B/gH/gf8Af+A8/AP/AAAA/8AeAA/4Af4H///wD/AAAP///AAAP///4/4Af8H+Af+B/wD/wDz8A/8AAAD/wB4AD/gB/gf///gP8AAA///8AAA////h/wF/wf4D/4H/AP/APPwD/wAAAP/AHgAP+AH+B///+A/wAAH///4AAD////H///+B/gf/gf8B/4A8/AP/AAAA/8AeAA/4Af4H/A/8D/AAA/8D/gAAP+A/8P///4H+B/+B/wH/ADz8A/8AAAD/wB4AD/gB/gf8B/wP8AAD/gH/AAA/4B/w////gf4P/4H/A/8APPwD/wAAAP/AHgAP+AH+B/wD/g/wAAf8AP8AAD/gH/D///8B/h//gf+H/gA8/AP/AAAA/+AeAA/4Af4H/AP+D/AAB/wA/AAAP+Af8H///wH+H/+B/8f+ADz///8AAAD///4AD/gB/gf8A/4P8AAH/ADgAAA/4B/gf//+Af4//4H/7/wAPP///wAAAP///gAP///+B/wD/g///gf4AAAAAD///+B/gf4B/n//gf//+AA8////AAAA///+AA////4H/AH+D///B/gAAAAAP///wD/B/gH+f/+B///4ADz///8AAAD///4AD////gf8Af4P//8H+AAAAAA///+AP8P8Af///4H///AAPP///wAAAP///gAP///+B/wB/g///wf4AAAAAD///gA/w/wB//9/gf//8AA8////AAAA///+AA////4H/AP+D///B/gAAAAAP///AB/j/AH//n+B///gADz///8AAAD///4AD////gf8A/4P//4H/AAAAAA///+AH+f4Af/8f4H//8AAPPwD/wAAAP/gHgAP///+B/wD/g/wAAf8AAAAAD/gf8Af5/gB//x/gf//wAA8/AP/AAAA/8AeAA/4Af4H/AP+D/AAB/wA4AAAP+A/wA/n8AH/+H+B///gADz8A/8AAAD/wB4AD/gB/gf8B/wP8AAD/gD/AAA/4D/gD//wAf/wf4H+P/AAPPwD/wAAAP/AHgAP+AH+B/wP/A/wAAP+Af8AAD/gP+AH//AB/+B/gf8f+AA8/AP/AAAA/8AeAA/4Af4H///4D/gAA/+H/gAAP+B/4Af/4AH/4H+B/x/8ADz8A/+gAAz/wB4AD/gB/gf///gP//+B///8AAA////gB//gAf/Af4H+D/4APPwD///////AHgAP+AH+B///8A///4D///wAAD///8AD/+AB/4B/gf4H/wA8/AP//////8AeAA/4Af4H///gD///gH//+AAAP///gAP/wAH/gH+B/gP/gDz8A///////wB4AD/gB/gf//8AP//+AP//wAAA///+AA//AAf8Af4H/Af/APPwD///////AHgAP+AH+B///gA///4AP/8AAAD///gAB/8AB/gB/gf8A/+A8/AP//////8AeAAf4Af4D//wAD///gAP/AAAAP//4AAH/gAH+AH+B/gB/4Dz8A///////wB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwD///////AHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AP//////8AeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8A///////wB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwD///////AHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AP//////8AeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/8AAAB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AAAAP+AAAAeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/4AAAB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8/AAAAP+AAAAeAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADz8AAAA/4AAAB4AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPwAAAD/gAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA8//////////////////////////////////////////////////////////z//////////////////////////////////////////////////////////P/////////////////////////////////////////////////////////8";
        return receiptLogo;
    }

    /**
     * Returns a second constant Base64 string, unchanged between calls.
     */
    protected String getMosLogo() {
        String mosLogo = "Qk2uDgAAAAAAAD4AAAAoAAAAdwEAAE0AAAABAAEAAAAAAHAOAADEDgAAxA4AAAAAAAAAAAAAAAAAAP///wD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////gAB/////////////////////////////////////////////gD/////////////8AAAP////////////////////////////////////////////gD/////////////wH/4D////////////////////////////////////////////gD/////////////A///A////////////////////////////////////////////gD////////////+D///4P///////////////////////////////////////////gDgB//4Af/8AH/4P///+H///gAP///AD+AOAP//AD//gAgB+Af///8AH////AB//gDgB//4Af/+AH/w/gOB/B//4AAB//4AAcAMAP//AD//gAgBwAD///gAA///4AAP/gDgB//4Af/+AH/h+AMAPx//gAAAf/wAAEAMAP//AD//gAgBAAA//+AAAP//gAAB/gDgB//4Af/+AH/D4AEAH4/+AAAAP/AAACAMAP//AD//gAgAAAAf/8AAAD/+AAAA/gDgB//4Af/+AH+HwAEAB8P8AAAAH+AAAAAMAP//AD//gAgAAAAP/wAAAB/8AAAAPgDgB//4Af/+AH8PgAMAB+PwAAAAB8AAAAAMAP//AD//gAgAAAAH/gAAAAf4AAAAHgDgB//4Af/+AH8fgAMAA/HwAAAAA8AAAAAMAP//AD//gAgAAAAD/AAAAAPwAAAADgDgB//4Af/+AH4/gAMAA/jwAAAAA4AAAAAMAP//AD//gAgAAAAB+AAAAAPgAAAADgDgB//4Af/+AHx/wAMAB/j4AAAAAYAB8AAMAP//AD//gAgAAAAB+AACAAPgAAAAHgDgB//4Af/+AHx4QAMABHx8AP/gAIAP/gAMAP//AD//gAgAD+AA8AB/4A/AAf+APgDgB//4Af/+AHjwAAMAAB4+B//4AIAf/wAMAP//AD//gAgAP/AA8AH/+B/AA//gfgDgB//4Af/+AHngAAMAAB4/D//8AIA//4AMAP//AD//gAgAf/gA4AP//D+AD//w/gDgB//4Af/+AHHgAAMAAA8fv//8AAA//8AMAP//AD//gAgA//gA4Af//n+AD//5/gDgB//4Af/+AHPAAAMAAAcf///+AAA//8AMAP//AD//gAgA//wA4Af///+AH////gDgB//4Af/+AHPAAAMAAAcf///8AAA//8AMAP//AD//gAgA//wAwA////+AH////gDgB//4Af/+AGOAAAMAAAeP///8AIA//8AMAP//AD//gAgA//wAwA////8AP////gDgB//4Af/+AGeAAAMAAAeP///4AIA//8AMAP//AD//gAgA//wAwA////8AP////gDgB//4Af/+AGeAAAMAAAOP//+AAIAf/8AMAP//AD//gAgA//4AwA////8AP////gDgB//4Af/+AGeAAAMYAAPP/wAAAYAD/8AMAP//AD//gAgB//4AwA////8AP////gDgB//4Af/+AGeAAA/wAAPP8AAAAcAAAAAMAP//AD//gAgB//4AQAAAAAEAAAAABgDgB//4Af/+AEeAAB/gAAPHwAAAAeAAAAAMAP//AD//gAgB//4AQAAAAAEAAAAABgDgB//4Af/+AEeAAA/gAAfPgAAAA+AAAAAMAP//AD//gAgB//4AQAAAAAEAAAAABgDgB//4Af/+AEf//7/z///HAAAAB/AAAAAMAP//AD//gAgB//4AQAAAAAEAAAAABgDgB//4Af/+AE/////////GAAAAD/gAAAAMAP//AD//gAgB//4AwAAAAAEAAAAABgDgB//4Af/+AE/+AB/yAP/GAAAAP/wAAAAMAP//AD//gAgB//4AwAAAAAEAAAAABgDgB//4Af/+AEfAAA/gAAfMAAAA//+AAAAMAP//AD//gAgB//4AwAAAAAEAAAAABgDgB//4Af/+AEeAAB/gAAPMAAAH///4AAAMAP//AD//gAgA//4AwAAAAAEAAAAABgDgB//4Af/+AGeAAB/wAAPMAG///////8AMAH//AD//gAgA//4AwA//+AEAP//gBgDgB//4Af/+AGeAAAMAAAPMAP///////8AMAH//AD//gAgA//wAwA//+AGAP//gDgDgA//4AP/+AGeAAAMAAAOMAf///////8AMAH//AB//gAgA//wAwA//8AOAP//gDgDgA//wAP/8AGeAAAMAAAOMAf///////8AMAH/+AB//gAgA//wA4A//8AOAP//ADgDgAf/wAP/8AOPAAAEAAAeMAf///////8AMAD/+AB//gBgA//gA4Af/8AOAH//ADgDgAf/gAH/4AOPAAAEAAAccAf////5//4AMAD/8AA//AAgAf/gA4Af/4AeAD/+ADgDgAH/AAD/wAPPAAAMAAA8cAP/+f/w//4AMAB/4AAf+ABgAP/AA8AH/wAfAB/8AHgDgAD8AAA/AAPHgAAMAAA88AH/8P/AP/gAcAAfgAAH4ABgAH+AA8AH/gAfAA/4AHgDgAAAAAAAAAfjwAAMAAB4+AB/AH+AB8AAcAAAAAAAAADgAAAAB+AA+AA/gAPgAPgDgAAAAAAAAA/jwAAMAAD4+AAAAD8AAAAAcAAAAAAAAAHgAAAAB+AAAAA/wAAAAPgDgAAAAAAAAA/x8AAMAAHx+AAAAB8AAAAA8AAAAAAAAAHgAAAAD/AAAAB/wAAAAfgDgAAAAEAAAB/x/gAMAB/j/AAAAA8AAAAB8AAAAAgAAAPgAAAAD/gAAAD/4AAAA/gDgAAAAPAAAD/4/gAMAA/j/gAAAA/AAAAD8AAAABwAAAfgAAAAH/wAAAH/8AAAB/gDgBAAAfgAAP/8fgAMAA/H/wAAAD/gAAAH8AIAAD4AAA/gAAAAP/8AAAP/+AAAD/gDgBwAB/4AAf/8PgAMAB+P/8AAAP/wAAAf8AMAAP+AAD/gBAAA//+AAA///gAAP/gDgB8AD/8AB///HwAMAB8f//AAA//8AAB/+APAA//gAP/gBwAD///AAD///4AA//gD///Af//gP///j4AEAH4///4AD///gAH////8D//8B//gB8AP///4AP///+AD//gD////////////x+AMAPx////////////////////////gB/////////////////gD////////////w/weB/D////////////////////////gB/////////////////gD////////////8P///8H////////////////////////gB/////////////////gD/////////////D///wf////////////////////////gB/////////////////gD/////////////gf/+A/////////////////////////gB/////////////////gD/////////////4B/gD/////////////////////////gB/////////////////gD/////////////+AAAf/////////////////////////gB/////////////////gD//////////////4AD//////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD///////////////////////////////////////////gB/////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gD//////////////////////////////////////////////////////////////gA=";
        return mosLogo;
    }


    /**
     * Writes the receipt in a fixed order: bank logo, merchant and bank name, date/time, MID/TID,
     * batch/invoice, optional description and codes, status, type name, card and approval block,
     * amounts, total, PIN/signature, holder name, agreement, copy label and version.
     * parseTransaction must run first because most of these lines read the fields it sets.
     */
    private void printContent(Context context, PrinterInstance myPrinter, JSONObject jsonObject) {
        parseTransaction(jsonObject);
        String merchantName = getStringOrNA(jsonObject, "businessName");
        String batchNo = getStringOrNA(jsonObject, "batchNumber");
        String bill_number = getStringOrNA(jsonObject, "billNumber");
        String m_id;
        // For HDFC the MID is printed blank. For any other acquirer it is the JSON merchantId, or
        // "NA" when that key is missing or empty.
        if (getStringOrNA(jsonObject, "acquirerName") != null && getStringOrNA(jsonObject, "acquirerName").equals("HDFC")) {
            m_id = "";
        } else {
            m_id = getStringOrNA(jsonObject, "merchantId");
        }
        acquirerName = getStringOrNA(jsonObject, "acquirerName");
        StringBuffer str = new StringBuffer();
        int i;
        // Pads the MID with spaces up to 12 characters. For example, "12345678" (8 chars) gets 4
        // spaces, "NA" gets 10, and the blank HDFC MID gets 12. An ID of 12 or more characters
        // gets no padding.
        if (m_id.length() < 12) {
            TraceLogger.info("--" + (12 - m_id.length()));
            for (i = 12 - m_id.length(); i >= 1; i--) {
                str.append(" ");
            }
        }
        myPrinter.initPrinter();
        TraceLogger.debug("Printer Status : " + myPrinter.getCurrentStatus());
        // A status of 0 is the only one that prints. Any other status skips all output and reports
        // MD59.
        if (myPrinter.getCurrentStatus() == 0) {

            Bitmap header = null;
            // BankLogoStore returns a Base64 string keyed by acquirer name. It is decoded with
            // flag 0 (Base64.DEFAULT) and turned into a bitmap before printing.
            String filepath = BankLogoStore.getBankLogo(acquirerName);
            byte[] decodedString = Base64.decode(filepath, 0);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            myPrinter.printImage(decodedByte, PrinterConstants.PAlign.START, 0, false);
            myPrinter.printText("\n");
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 0, 0);
            // " BANK" is appended unless the acquirer is "NA" in any case, so "ICICI" prints as
            // "ICICI BANK" and a missing acquirer prints just "NA".
            myPrinter.printText(merchantName + "\n" +
                    acquirerName + (acquirerName.equalsIgnoreCase("NA") ? "" : " BANK") + "\n");

            myPrinter.setPrinter(13, 0);
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText("DATE: " + getStringOrNA(jsonObject, "date") + " TIME: " + getStringOrNA(jsonObject, "time") + "\n");
            myPrinter.printText("MID: " + m_id + str.toString() + "\nTID: " + getStringOrNA(jsonObject, "terminalId") + "\n");
            myPrinter.printText("BATCH NO: " + batchNo + " INVOICE: " + getStringOrNA(jsonObject, "invoiceNumber") + "\n");
            // The description line needs a real bill number. The "" test never matches, because
            // getStringOrNA maps empty values to "NA".
            if (!bill_number.equalsIgnoreCase("NA") && !bill_number.equals("")) {
                myPrinter.printText("DESCRIPTION: " + "\n" + bill_number + "\n");
            }
            if (!getStringOrNA(jsonObject, "enquiryId").equals("NA")) {
                myPrinter.printText("Enquiry Id: " + getStringOrNA(jsonObject, "enquiryId") + "\n");
            }
            if (!getStringOrNA(jsonObject, "cashbackCode").equals("NA")) {
                myPrinter.printText("Cashback Code: " + getStringOrNA(jsonObject, "cashbackCode") + "\n");
            }
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText(transactionStatus + "\n");
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText(describeTransactionType(transactionType) + "\n");
            myPrinter.setPrinter(13, 1);
            // Cash (10), cheque (11), SMS pay (19), type 21 and UPI (22) skip the whole card,
            // approval and amount-breakdown block, so those receipts show only the status, type
            // name and total.
            if (!transactionType.equals("10") && !transactionType.equals("11") && !transactionType.equals("19")
                    && !transactionType.equals("21") && !transactionType.equals("22")) {
                // The card line needs a label other than "0". Types 10 and 19 set "0", but the
                // outer check already excludes them. The bold card-type line appears only for the
                // generic "Card No." label, not for customer or cheque numbers.
                if (!cardLabel.equals("0") && !cardNumberText.equals("0")) {
                    if (cardLabel.equals("Card No.")) {
                        myPrinter.setPrinter(13, 1);
                        myPrinter.setFont(0, 0, 0, 1, 0);
                        myPrinter.printText(cardTypeText + "\n");
                    }
                    myPrinter.setPrinter(13, 0);
                    myPrinter.setFont(0, 0, 0, 0, 0);
                    // Prints the raw cardNumber from the JSON followed by transactionMode. It does
                    // not use cardNumberText, which already has the mode prefixed.
                    myPrinter.printText(cardLabel + " " + getStringOrNA(jsonObject, "cardNumber") + "  " + transactionMode + "\n");
                }

                myPrinter.setPrinter(13, 0);
                myPrinter.setFont(0, 0, 0, 0, 0);
                myPrinter.printText("APPR CODE: " + approvalCode + "\n");
                myPrinter.printText("RRN: " + rrnNumber + "\n");
                myPrinter.printText("TXN ID: " + transactionId + "\n");
                // Each EMV tag line (AID, TVR, TSI, AC/TC) is printed only when its key holds a
                // real value, so contactless or swiped transactions without these tags simply omit
                // them.
                if (!getStringOrNA(jsonObject, "applicationId").equals("NA")) {
                    myPrinter.printText("AID: " + getStringOrNA(jsonObject, "applicationId") + "\n");
                }
                if (!getStringOrNA(jsonObject, "tvr").equals("NA")) {
                    myPrinter.printText("TVR: " + getStringOrNA(jsonObject, "tvr") + "\n");
                }
                if (!getStringOrNA(jsonObject, "tsi").equals("NA")) {
                    myPrinter.printText("TSI: " + getStringOrNA(jsonObject, "tsi") + "\n");
                }
                if (!getStringOrNA(jsonObject, "ac").equals("NA")) {
                    myPrinter.printText("AC/TC: " + getStringOrNA(jsonObject, "ac") + "\n");
                }

                // baseAmountText is the ₹-prefixed figure formatted in parseTransaction, so the
                // line is skipped only when the parsed amount rounds to 0.00. The printed figure
                // is baseAmount, which for ICICI has already had the tip subtracted.
                if (!baseAmountText.equals((char) 0x20B9 + "0.00")) {
                    myPrinter.setPrinter(13, 0);
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("BASE AMOUNT    : Rs." + String.format("%.2f", baseAmount) + "\n");
                }
                TraceLogger.debug("Cashback Amount " + String.valueOf(cashBackValue));
                // Compares the double's string form with "0.0", so any non-zero cashback (set only
                // for types 2, 13 and 14) prints. For example, 50.0 prints "CASHBACK AMOUNT:
                // Rs.50.00".
                if (!String.valueOf(cashBackValue).equals("0.0")) {
                    myPrinter.setPrinter(13, 0);
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("CASHBACK AMOUNT: Rs." + String.format("%.2f", cashBackValue) + "\n");
                }
                TraceLogger.debug("Instant Discount Amount " + getStringOrNA(jsonObject, "cashBackAmount"));

                // Uses the same condition that made parseTransaction override totalAmount with
                // baseAmount plus the discount, so the discount line and that total appear
                // together.
                if (controller.isInstantDiscountEnabled() && !getStringOrNA(jsonObject, "cashBackAmount").equals("NA")) {
                    myPrinter.setPrinter(13, 0);
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("INSTANT DISCOUNT: Rs." + String.format("%.2f", instantDiscountValue) + "\n");
                }
                // parseTransaction resets tipAmountText to "0.00" and replaces it with a
                // ₹-prefixed value only when tipAmount > 0. So this line prints exactly when a
                // positive tip was parsed.
                if (!tipAmountText.equals("0.00")) {
                    myPrinter.setPrinter(13, 0);
                    myPrinter.setFont(0, 0, 0, 1, 0);
                    myPrinter.printText("TIP AMOUNT     : Rs." + String.format("%.2f", tipAmount) + "\n");
                }

            }

            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("----------------\n");
            myPrinter.setPrinter(13, 0);
            myPrinter.setFont(0, 0, 0, 1, 0);
            // Prints the figure computed in parseTransaction. Worked example with amount 110 and
            // tip 10: non-ICICI gives total 120 and base 110, while ICICI (type not 2) gives total
            // 110, base printed as 100.00 and tip 10.00.
            myPrinter.printText("TOTAL AMOUNT   : Rs." + String.format("%.2f",totalAmount));
            myPrinter.setPrinter(1,1);

            // pinSignatureText is "" for declined transactions and for types without PIN/signature
            // lines. Otherwise it holds one or two lines such as "PIN VERIFIED OK\n SIGNATURE
            // CAPTURED".
            if (!pinSignatureText.equalsIgnoreCase("")) {
                myPrinter.setPrinter(13, 1);
                myPrinter.setFont(0, 0, 0, 0, 0);
                myPrinter.printText(pinSignatureText + "\n");
            }
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            myPrinter.printText("----------------\n");
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            // cardHolderName is "" when the JSON lacks it, so only a newline prints in that case.
            // trim removes surrounding spaces that card data can carry.
            myPrinter.printText(cardHolderName.trim() + "\n");

            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 0, 0);
            // agreementSuffix is set as a side effect of buildAgreementText inside
            // parseTransaction. It would be null if that method had not run on this instance.
            myPrinter.printText(agreementSuffix + "\n");
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.printText("*** CUSTOMER COPY ***\n");
            myPrinter.setPrinter(13, 1);
            myPrinter.setFont(0, 0, 0, 1, 0);
            // Prints the same "1.1.1" version string that buildAgreementText appends after " V ".
            myPrinter.printText("1.1.1");
            myPrinter.setFont(0, 0, 0, 0, 0);
            myPrinter.setPrinter(13, 1);
            myPrinter.setPrinter(1, 3);
        } else {
            // A non-zero printer status ends printing here with the same MD59 code used for
            // connection failures.
            controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);
        }

    }


    /**
     * Returns "NA" when the object is null, the key is missing, the value is empty or "null" (any
     * case), or getString throws. For example, {"amount":""} and {} both give "NA" for "amount".
     * Callers therefore test against "NA" and never see null.
     */
    protected String getStringOrNA(JSONObject jsonObject, String key) {
        String value = "NA";
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                if (jsonObject.getString(key) != null && !jsonObject.getString(key).equalsIgnoreCase("") && !jsonObject.getString(key).equalsIgnoreCase("null")) {
                    value = jsonObject.getString(key);
                } else {
                    value = "NA";
                }
            }
        } catch (JSONException je) {
            TraceLogger.logException(je);
        }

        return value;
    }

    /**
     * Parses the transaction object and populates the receipt fields.
     */
    protected void parseTransaction(JSONObject jsonObject) {
        // Status codes 1, 3, 8 and 9 mean declined, and 2 and 7 mean approved. Any other code,
        // including "NA", leaves statusMessage and transactionStatus at their previous values.
        String statusCode = getStringOrNA(jsonObject, "statusCode");
        acquirerName = getStringOrNA(jsonObject, "acquirerName");
        transactionType = getStringOrNA(jsonObject, "transactionType").toString();
        // Upper-cased so the mode prints uniformly on the card line. A missing mode stays "NA".
        transactionMode = getStringOrNA(jsonObject, "transactionMode").toUpperCase();
        approvalCode = getStringOrNA(jsonObject, "approvalCode");
        transactionId = getStringOrNA(jsonObject, "transactionId");
        retrievalReferenceNumber = getStringOrNA(jsonObject, "retrievalReferenceNumber");
        // getStringOrNA never returns "", so rrnNumber always equals retrievalReferenceNumber,
        // which is "NA" when the key is missing.
        rrnNumber = (!retrievalReferenceNumber.equals(""))
                ? retrievalReferenceNumber
                : "NA";
        cardTypeText = getStringOrNA(jsonObject, "cardType");
        // Stores "" instead of "NA" so that a missing name prints as a blank line rather than the
        // text "NA".
        cardHolderName = (!getStringOrNA(jsonObject, "cardHolderName").equals("NA") && !getStringOrNA(jsonObject, "cardHolderName").equals("null")) ? getStringOrNA(jsonObject, "cardHolderName") : "";
        // Tip and cashback are reset before parsing so a transaction without them does not inherit
        // the previous one's values.
        tipAmountText = "0.00";
        tipAmount = 0.0;
        cashBackValue = 0.0;
        cashBackCode = getStringOrNA(jsonObject, "cashBackCode");
        enquiryId = getStringOrNA(jsonObject, "enquiryId");
        // Double.parseDouble throws NumberFormatException for non-numeric text such as "12,00".
        // That exception is not caught here and escapes to the caller.
        if (!getStringOrNA(jsonObject, "amount").equals("NA") && !getStringOrNA(jsonObject, "amount").equals("")) {
            baseAmount = Double.parseDouble(getStringOrNA(jsonObject, "amount"));
        }
        if (!getStringOrNA(jsonObject, "tipAmount").equals("NA")) {
            tipAmount = Double.parseDouble(getStringOrNA(jsonObject, "tipAmount"));
        }
        // Every branch below passes this same sentence, so agreementSuffix is identical whatever
        // the transaction type. Only the holder name in the span varies.
        agreementText = buildAgreementText(cardHolderName, "I AGREE TO PAY AS PER THE CARD  ISSUER AGREEMENT");
        if (!getStringOrNA(jsonObject, "cashBackAmount").equals("NA")) {
            instantDiscountValue = Double.parseDouble(getStringOrNA(jsonObject, "cashBackAmount"));
        }

        // Only types 13, 14 and 2 read cashBack. For every other type cashBackValue stays 0.0.
        if (transactionType.equalsIgnoreCase("13") || transactionType.equalsIgnoreCase("14")) {
            String cashbackObj = getStringOrNA(jsonObject, "cashBack");
            agreementText = buildAgreementText(cardHolderName, "I AGREE TO PAY AS PER THE CARD  ISSUER AGREEMENT");
            if (cashbackObj != null && !cashbackObj.equalsIgnoreCase("NA")) {
                cashBackValue = Double.parseDouble(getStringOrNA(jsonObject, "cashBack"));
            }
            // cashBackText is ₹-prefixed with two decimals, for example ₹25.00 for a cashBack of
            // 25. If cashBack is absent it shows ₹0.00.
            cashBackText = "" + (char) 0x20B9 + String.format("%.2f", cashBackValue);
        } else if (transactionType.equalsIgnoreCase("10") || transactionType.equalsIgnoreCase("11")) {
            agreementText = buildAgreementText(cardHolderName, "I AGREE TO PAY AS PER THE CARD  ISSUER AGREEMENT");
        } else if (transactionType.equalsIgnoreCase("15") && (acquirerName.equals("HDFC"))) {
            agreementText = buildAgreementText(cardHolderName, "I AGREE TO PAY AS PER THE CARD  ISSUER AGREEMENT");
        } else {
            if (transactionType.equalsIgnoreCase("2")) {
                String cashbackObj = getStringOrNA(jsonObject, "cashBack");
                agreementText = buildAgreementText(cardHolderName, "I AGREE TO PAY AS PER THE CARD  ISSUER AGREEMENT");
                if (cashbackObj != null && !cashbackObj.equalsIgnoreCase("NA")) {
                    cashBackValue = Double.parseDouble(getStringOrNA(jsonObject, "cashBack"));
                }
                cashBackText = "" + (char) 0x20B9 + String.format("%.2f", cashBackValue);
            }
        }
        // The tip is shown only when it is strictly positive. A zero or negative tip leaves
        // tipAmountText at "0.00", which suppresses the tip line in printContent.
        if (tipAmount > 0) {
            if (tipLayout != null) {
                tipLayout.setVisibility(View.VISIBLE);
            }
            tipAmountText = "" + (char) 0x20B9 + String.format("%.2f", tipAmount);
        }
        // Formatted before the ICICI adjustment below, so this text holds the full amount while
        // baseAmount may afterwards be reduced by the tip.
        baseAmountText = "" + (char) 0x20B9 + String.format("%.2f", baseAmount);
        // For ICICI (except type 2), the incoming amount already includes the tip. The total is
        // amount plus cashback, and the base shown is amount minus tip. For example, amount 110
        // with tip 10 gives total 110 and base 100. Other acquirers add the tip on top.
        if (acquirerName.equalsIgnoreCase("ICICI") && !getStringOrNA(jsonObject, "transactionType").equals("2")) {
            totalAmount = baseAmount + cashBackValue;
            baseAmount = baseAmount - tipAmount;
        } else {
            totalAmount = baseAmount + cashBackValue + tipAmount;
        }
        // When instant discount is enabled and a discount amount exists, this replaces the total
        // computed above with baseAmount plus the discount. For example, base 200 with discount 20
        // gives 220, and any tip or cashback is dropped from the total.
        if (controller.isInstantDiscountEnabled() && !getStringOrNA(jsonObject, "cashBackAmount").equals("NA")) {
            totalAmount = baseAmount + instantDiscountValue;
        }
        totalDisplay = "" + (char) 0x20B9 + String.format("%.2f", totalAmount);
        if (statusCode.equals("1") || statusCode.equals("3") || statusCode.equals("8") || statusCode.equals("9")) {
            statusMessage = "\n Transaction Declined";
            transactionStatus = "Transaction Declined";
        } else if (statusCode.equals("2") || statusCode.equals("7")) {
            statusMessage = "\n Transaction Approved";
            transactionStatus = "Transaction Approved";
        }

        // Chooses the identifier label. Type 21 gets "Customer No.", type 11 gets "Cheque/Coupon
        // No.", and types 10 and 19 get "0" as a no-identifier marker that printContent checks.
        // Every other type gets "Card No." with the mode prefixed to the number.
        if (transactionType.equalsIgnoreCase("21")) {
            cardLabel = "Customer No.";
            cardNumberText = getStringOrNA(jsonObject, "cardNumber");
        } else if (transactionType.equalsIgnoreCase("10")) {
            cardLabel = "0";
            cardNumberText = "0";
        } else if (transactionType.equalsIgnoreCase("11")) {
            cardLabel = "Cheque/Coupon No.";
            cardNumberText = getStringOrNA(jsonObject, "cardNumber");
        } else if (transactionType.equalsIgnoreCase("19")) {
            cardLabel = "0";
            cardNumberText = "0";
        } else {
            cardLabel = "Card No.";
            cardNumberText = transactionMode + "  " + getStringOrNA(jsonObject, "cardNumber");
        }
        try {
            // Declined transactions get no PIN/signature text. statusMessage is the value set just
            // above, or the previous call's value when the status code was not recognised.
            if (!statusMessage.endsWith("Declined")) {
                // getBoolean throws JSONException when the value is not a boolean. The catch below
                // then logs the exception and leaves pinSignatureText as it was before this call.
                if (jsonObject.has("isPinVerified") && jsonObject.getBoolean("isPinVerified")) {

                    // A signature counts as present only when getJsonValue returns something
                    // non-null, non-empty and not "NA". PIN-verified receipts then say the
                    // signature was captured; otherwise they say it was not required.
                    if (jsonObject.has("signature") && controller.getJsonValue(jsonObject, "signature") != null
                            && !controller.getJsonValue(jsonObject, "signature").equals("")
                            && !controller.getJsonValue(jsonObject, "signature").equalsIgnoreCase("NA")) {
                        pinSignatureText = "PIN VERIFIED OK" + "\n " + "SIGNATURE CAPTURED";
                    } else {
                        pinSignatureText = "PIN VERIFIED OK" + "\n " + "SIGNATURE NOT REQUIRED";
                    }
                } else {
                    // Without PIN verification, these types (void, cash, cheque, SMS pay, 21, UPI
                    // and 24) never print a PIN/signature line.
                    if (transactionType.equalsIgnoreCase("2")
                            || transactionType.equalsIgnoreCase("10")
                            || transactionType.equalsIgnoreCase("11")
                            || transactionType.equalsIgnoreCase("19")
                            || transactionType.equalsIgnoreCase("21")
                            || transactionType.equalsIgnoreCase("22")
                            || transactionType.equalsIgnoreCase("24")) {
                        pinSignatureText = "";
                    } else {
                        // For card types without PIN verification, a signature line appears only
                        // when a signature is present. Otherwise the line is omitted entirely
                        // rather than printed as "not required".
                        if (jsonObject.has("signature") && controller.getJsonValue(jsonObject, "signature") != null && !controller.getJsonValue(jsonObject, "signature").equals("")
                                && !controller.getJsonValue(jsonObject, "signature").equalsIgnoreCase("NA")) {
                            pinSignatureText = "SIGNATURE CAPTURED";
                        } else {
                            pinSignatureText = "";
                        }
                    }
                }
            } else {
                pinSignatureText = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the name through TransactionType.fromCode. printContent uses
     * describeTransactionType instead of this method.
     */
    protected String getTransactionTypeName(String transactionType) {
        TraceLogger.debug("getTransactionTypeName:" + transactionType + "Enum");
        return TransactionType.fromCode(transactionType).getName();
    }

    /**
     * Produces the holder name, agreement sentence and " V 1.1.1" on separate lines, with the name
     * enlarged 1.5 times. Storing the sentence in agreementSuffix is the side effect printContent
     * relies on. An empty name gives a zero-length span.
     */
    private Spanned buildAgreementText(String name, String postAgreementString) {
        this.agreementSuffix = postAgreementString;
        SpannableString ss1 = new SpannableString(name + "\n" + agreementSuffix + "\n" + " V " + "1.1.1");
        ss1.setSpan(new RelativeSizeSpan(1.5f), 0, name.length(), 0);
        return ss1;
    }

    /**
     * Maps numeric type codes to printed names. Any code not listed, including "12", "15", "21"
     * and "NA", falls through to "Sale".
     */
    public String describeTransactionType(String type) {
        switch (type) {
            case "1":
                return "Sale";
            case "2":
                return "Void";
            case "3":
                return "Settle";
            case "4":
                return "Refund";
            case "5":
                return "Reverse";
            case "6":
                return "Batch";
            case "7":
                return "Tip";
            case "8":
                return "PreAuth";
            case "9":
                return "Sale Complete";
            case "10":
                return "Cash";
            case "11":
                return "Cheque";
            case "13":
                return "PWCB";
            case "14":
                return "CBWP";
            case "19":
                return "SMS PAY";
            case "22":
                return "UPI";
            case "28":
                return "INSTANT DISCOUNT";
            case "29":
                return "BALANCE ENQUIRY";
            case "36":
                return "CASH WITHDRAWAL";
            case "24":
                return "BHARAT QR";



        }
        return "Sale";
    }

    /**
     * Uses the fixed port /dev/ttyMT0 at 115200 baud. Power-up must precede getPrinterInstance and
     * openConnection so the printer is on before the port opens.
     */
    public void connect3GPrinter(Context context, JSONObject jsonObject) {
        String dev_path = "Serial device";
        String com_path = "/dev/ttyMT0";
        String com_baudrate = "115200";
        try {
            // init3GPower catches its own NoSuchMethodError and reports MD59, then returns
            // normally. The connection attempt below still runs after such a report.
            init3GPower(context);
            serialDeviceName = dev_path;
            devicePath = com_path;
            baudRate = Integer.parseInt(com_baudrate);
            // The mode flags 0 and 0x8 are passed through unchanged. printerHandler receives the
            // instance's callback messages.
            printerInstance = PrinterInstance.getPrinterInstance(new File(devicePath), baudRate, 0, 0x8, printerHandler);
            TraceLogger.info("myPrinter.getCurrentStatus()-" + printerInstance.getCurrentStatus());
            boolean ret = printerInstance.openConnection();
            TraceLogger.info("-----------" + ret);
            // Printing happens only if the connection opened. A false return reports MD59 without
            // trying to print.
            if (ret) {
                if (printerInstance != null) {
                    printContent(context, printerInstance, jsonObject);
                }
            } else {
                controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);

            }
        } catch (NoSuchMethodError e) {
            TraceLogger.debug("3G Error " + e);
            controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);

        }
    }

    private void init3GPower(Context context) {
        try {
            // Uses the literal "power" service name, which equals Context.POWER_SERVICE. The UART
            // path switch comes first and then two power-on calls, in that order.
            PowerManager mPowerManager = (PowerManager) context.getSystemService("power");
            mPowerManager.switchUartPath(0, 0xCCC);
            mPowerManager.devicePowerOnoffs(1, 11189230);
            mPowerManager.devicePowerOnoffs(1, 11189247);
        } catch (NoSuchMethodError e) {
            TraceLogger.debug("Init 3G Error " + e);
            controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);

        }
    }

    /**
     * Mirrors connect3GPrinter but uses port "dev/ttyMT2". SerialPortManager also connects on that
     * path before the printer connection opens, the same manager printReceipt posts "print"
     * through.
     */
    public void connect4GPrinter(Context context, JSONObject jsonObject) {
        String dev_path = "dev/ttyMT2";
        int baudrate = 115200;
        try {
            init4GPower(context);
            int bardrate = Integer.valueOf(baudrate);
            printerInstance = PrinterInstance.getPrinterInstance(new File(dev_path),
                    bardrate, 0, 8, printerHandler);
            SerialPortManager.getInstance().Connect(dev_path, bardrate);
            boolean ret = printerInstance.openConnection();

            TraceLogger.debug("-----------" + ret);
            // As on the 3G path, printContent runs only when openConnection returns true.
            // Otherwise MD59 is reported.
            if (ret) {
                if (printerInstance != null) {
                    printContent(context, printerInstance, jsonObject);
                }
            } else {
                controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);
            }
        } catch (NoSuchMethodError e) {
            TraceLogger.debug("4G Error " + e);
            controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);
        }
    }

    /**
     * Makes only the single power-on call, without the UART path switch the 3G path performs. A
     * missing method is reported as MD59 and the caller continues.
     */
    private void init4GPower(Context context) {
        try {
            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mPowerManager.devicePowerOnoffs(1, 11189230);
        } catch (NoSuchMethodError e) {
            TraceLogger.info("Init 4G Error " + e);
            controller.sendResult("Printer", false, "MD59", controller.getHashmap("MD59"), "", "", null);
        }
    }
}
