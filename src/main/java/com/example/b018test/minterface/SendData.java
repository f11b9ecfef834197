/*
 * Builds the command frames sent to a device as byte arrays, mostly 16 bytes long: byte 0 is an
 * opcode, bytes 1–14 carry parameters, and byte 15 is the low 8 bits of the sum of bytes 0–14.
 * Every builder is a static method that returns a freshly allocated array, so the class holds no
 * shared state and needs no call order. The call, SMS and notification builders turn text into
 * bytes through Tools, with a contact lookup for phone numbers. For deivce 7, text longer than 12
 * bytes yields a longer frame that puts the text straight after two header bytes, with no length
 * byte or checksum. getBcd and getSendDate are helpers for packing digits and choosing a day
 * count.
 */
package com.example.b018test.minterface;

import android.content.Context;
import android.text.TextUtils;

import com.example.b018test.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SendData {

    /**
     * Frame size used by getCrcValue and the string NotifyData; their checksum covers the first
     * DATA_LENGTH - 1 bytes.
     */
    private static int DATA_LENGTH = 16;
    public static final int TEL_NOTIFY = 0;
    public static final int SMS_NOTIFY = 1;
    public static final int FAC_NOTIFY = 3;
    public static final int WHATSAPP_NOTIFY = 4;
    public static final int TEITEER_NOTIFY = 5;
    public static final int QQ_NOTIFY = 6;

    /**
     * Shares the value 1 with SMS_NOTIFY, so a channel of 1 cannot tell the two apart.
     */
    public static final int WECHART_NOTIFY = 1;


    /**
     * Builds the incoming-call frame: opcode 0x4d, a type byte (0 when callType is 1, any other
     * value gives 5), the text's byte length at index 2, the text from index 3, and the checksum
     * at 15.
     */
    public static byte[] phoneAlarm(int deivce, int callType, String phoneNumber, Context context) {
        byte[] bytes = new byte[16];
        bytes[0] = 0x4d;
        if (callType == 1) {

            bytes[1] = 0;
        } else {
            bytes[1] =5;
        }
        byte[] name = null;
        if(deivce == 7){
            name = getNameValueJ080PLUS(phoneNumber, context);
            bytes[2] = (byte) name.length;
            // Over 12 bytes the text cannot fit between index 3 and the checksum, so it follows
            // the two header bytes directly; for example, 20 text bytes give a 22-byte frame whose
            // second byte is 0.
            if(name.length > 12){
                byte []temp=new byte[name.length + 2];
                temp[0]=0x4d;
                temp[1]= 0;
                System.arraycopy(name, 0, temp, 2, name.length);
                bytes=temp;
            }else {
                if (name.length != 0) {
                    System.arraycopy(name, 0, bytes, 3, name.length);
                }
                // The checksum must be written after the text copy, because it sums indices 0–14,
                // which include the text.
                bytes[15] = getCrcValue(bytes);
            }
        }else {
            name = getNameValue(phoneNumber, context);
            bytes[2] = (byte) name.length;
            if (name.length != 0) {
                // At most 12 bytes are copied, so the text never reaches the checksum at index 15.
                System.arraycopy(name, 0, bytes, 3, name.length > 12 ? 12 : name.length);
            }
            bytes[15] = getCrcValue(bytes);
        }
        return bytes;
    }


    /**
     * Builds the SMS frame with type byte 1; for deivce 7 the text is the message content and may
     * grow past 16 bytes as in phoneAlarm, with 0x02 as the second byte, while other devices
     * encode sendNumber through getNameValue.
     */
    public static byte[] smsAlarm(int deivce, String sendNumber, String content, Context context) {
        byte[] bytes = new byte[16];
        bytes[0] = 0x4d;
        bytes[1] = 1;
        byte[] name = null;
        if(deivce == 7){
            name = Tools.getNameValue(content);
            bytes[2] = (byte) name.length;
            if(name.length > 12){
                byte []temp=new byte[name.length + 2];
                temp[0]=0x4d;
                temp[1]= 0x02;
                System.arraycopy(name, 0, temp, 2, name.length);
                bytes=temp;
            }else {
                if (name.length != 0) {
                    System.arraycopy(name, 0, bytes, 3, name.length);
                }
                bytes[15] = getCrcValue(bytes);
            }
        }else {
            name = getNameValue(sendNumber, context);
            bytes[2] = (byte) name.length;
            if (name.length != 0) {
                System.arraycopy(name, 0, bytes, 3, name.length > 12 ? 12 : name.length);
            }
            bytes[15] = getCrcValue(bytes);
        }
        return bytes;


    }

    /**
     * Writes one byte per char, so non-Latin chars lose their high bits; content longer than 12
     * chars is cut to the 12 bytes between byte 3 and the checksum.
     */
    public static byte[] NotifyData(String message, int channel, String content) {
        // The message parameter is not written into the frame; only channel and content are.
        byte[] bytes = new byte[DATA_LENGTH];
        bytes[0] = 77;
        bytes[1] = (byte) channel;
        // Null or empty content leaves the length byte and payload at zero, so the frame holds
        // only opcode, channel and checksum.
        if (!TextUtils.isEmpty(content)) {
            int length = content.length() > 12 ? 12 : content.length();
            bytes[2] = (byte) length;
            for (int i = 0; i < length; i++) {
                bytes[i + 3] = (byte) content.charAt(i);
            }
        }
        // Same additive checksum as getCrcValue, computed inline.
        byte check = 0;
        for (int i = 0; i < DATA_LENGTH - 1; i++) {
            check += bytes[i];
        }
        bytes[DATA_LENGTH - 1] = (byte) (check & 0xff);
        return bytes;
    }

    /**
     * An empty phone gives 11 zero bytes; otherwise Tools.getPeople looks up a name, and the
     * name's bytes are used when one is found, the number's bytes when not, with a null result
     * from either falling back to 11 zero bytes.
     */
    private static byte[] getNameValueJ080PLUS(String phone, Context context) {
        byte[] value;
        if(TextUtils.isEmpty(phone))
        {
            value = new byte[11];
        }else {
            String name = Tools.getPeople(phone, context);
            byte[] temp;
            if(TextUtils.isEmpty(name))
            {
                temp = Tools.getNumberValue(phone);
            }else {
                temp = Tools.getNameValue(name);
            }
            if(temp == null)
            {
                value = new byte[11];
            }else {
                value = temp;
            }
        }
        return value;
    }

    /**
     * Same lookup as getNameValueJ080PLUS, but a found contact name is not encoded: it yields 11
     * zero bytes, and only when no name is found are the number's bytes returned.
     */
    private static byte[] getNameValue(String phone, Context context) {
        byte[] value;

        if(TextUtils.isEmpty(phone))
        {
            value = new byte[11];
        }else {
            String name = Tools.getPeople(phone, context);
            if(TextUtils.isEmpty(name))
            {
                value = Tools.getNumberValue(phone);
            }else {
                value = new byte[11];
            }
        }
        return value;
    }

    /**
     * Builds a notification frame with the channel at index 1; for deivce 7, a title over 12 bytes
     * becomes a length + 2 frame whose second byte is 0x06 for QQ_NOTIFY and 0x01 for any other
     * channel.
     */
    public static byte[] NotifyData(int deivce, int channel, String title) {
        byte[] bytes = new byte[16];
        bytes[0] = 77;
        bytes[1] = (byte) channel;
        if (deivce == 7) {
            byte[] value = Tools.getNameValue(title);
            bytes[2] = (byte) value.length;
            if (value.length > 12) {
                byte[] temp = new byte[value.length + 2];
                temp[0] = 0x4d;
                if (channel == QQ_NOTIFY) {
                    temp[1] = 0x06;
                } else {
                    temp[1] = 0x01;
                }
                System.arraycopy(value, 0, temp, 2, value.length);
                bytes = temp;
            } else {
                if (value.length != 0) {
                    System.arraycopy(value, 0, bytes, 3, value.length);
                }
                bytes[15] = getCrcValue(bytes);
            }
        } else {
            // Same per-char encoding as the other NotifyData: titles over 12 chars are cut to fit
            // the frame.
            if (!TextUtils.isEmpty(title)) {
                int length = title.length() > 12 ? 12 : title.length();
                bytes[2] = (byte) length;
                for (int i = 0; i < length; i++) {
                    bytes[i + 3] = (byte) title.charAt(i);
                }
            }
            bytes[15] = getCrcValue(bytes);
        }
        return bytes;
    }

    /**
     * Maps QQ_NOTIFY to 0x06 and SMS_NOTIFY (and so WECHART_NOTIFY) to 0x01; every other channel
     * gives 0.
     */
    private static byte getNotifyTitle(int device, int channel) {
        byte  tit = 0;
        if(channel == QQ_NOTIFY)
        {
            tit = 0x06;
        }else if(channel == SMS_NOTIFY){
            tit = 0x01;
        }
        return tit;

    }

    /**
     * Sums indices 0–14 in a byte, so overflow wraps modulo 256: 0x4d, 0x01, 0x03, 'a', 'b', 'c'
     * sum to 375, stored as 375 - 256 = 119 (0x77). The array needs at least 15 elements, and
     * index 15 is never read, so it may already hold a value.
     */
    public static byte getCrcValue(byte[] value) {
        byte check = 0;
        for (int i = 0; i < DATA_LENGTH - 1; i++) {
            check += value[i];
        }
        return (byte) (check & 0xff);
    }

    //一天的总数据()
    public static byte[] OneDayTotalData(int dayCount) {
        byte[] data = new byte[16];
        data[0] = 0x07;
        data[1] = (byte) dayCount;
        // Only bytes 0 and 1 are non-zero, so their sum equals the full checksum; dayCount 2 gives
        // 0x07 + 2 = 0x09.
        data[15] = (byte) (data[0] + data[1]);
        return data;
    }

    //一天的详细数据(0天为今天，30天为第31天)
    public static byte[] OneDayDetailData(int dayCount) {
        byte[] data = new byte[16];
        data[0] = 0x43;
        data[1] = (byte) dayCount;
        // Same shortcut checksum; dayCount 30 gives 0x43 + 30 = 0x61.
        data[15] = (byte) (data[0] + data[1]);
        return data;
    }

    //检查是否有新版本
    public static byte[]  checkNeedUpdate() {
        byte []data = new byte[16];
        data[0]=0x27;
        // Only byte 0 is set, so the checksum ends up equal to 0x27.
        for (int i = 0; i<15;i++){
            data[15] +=data[i];
        }
        return data;
    }


    /**
     * For device 5, opcode 0x69 means on and 0x6a means off; device 6 uses opcode 0x19 with byte 1
     * set to 0x01 only when on. Any other device value leaves the whole frame zero.
     */
    public static byte[] enableHeart(boolean is, int device) {
        byte[] bytes = new byte[16];
        if(device == 5)
        {
            if(is)
            {
                bytes[0] = 0x69;
            }else {
                bytes[0] = 0x6a;
            }
        }else if(device == 6){
            bytes[0] = 0x19;
            if(is)
            {
                bytes[1] = 0x01;
            }
        }
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }
    //0x64
    public static byte[] setHeartRange(int[] value) {
        // value must hold at least five entries, each cast to its low 8 bits; byte 1 is 0x01 here
        // and 0 in getHeartRange, which shares opcode 0x64.
        byte[] bytes = new byte[16];
        bytes[0] = 0x64;
        bytes[1] = 0x01;
        bytes[2] = (byte) value[0];
        bytes[3] = (byte) value[1];
        bytes[4] = (byte) value[2];
        bytes[5] = (byte) value[3];
        bytes[6] = (byte) value[4];
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //获取心率设置范围
    public static byte[] getHeartRange() {
        byte[] bytes = new byte[16];
        bytes[0] = 0x64;
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //设置最大心率
    public static byte[] setMaxHeart(int value) {
        // Same set/get split as the range commands: opcode 0x68 with byte 1 at 0x01 here and 0 in
        // getMaxHeart; value 300 goes out as 44.
        byte[] bytes = new byte[16];
        bytes[0] = 0x68;
        bytes[1] = 0x01;
        bytes[2] = (byte) value;
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //获取最大心率
    public static byte[] getMaxHeart() {
        byte[] bytes = new byte[16];
        bytes[0] = 0x68;
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //设置静态心率值
    public static byte[] setJingTaiHeart(int value) {
        // Produces the same bytes as setBaseHeartValue for an equal value, because the inline loop
        // and getCrcValue compute the same sum.
        byte[] bytes = new byte[16];
        bytes[0] = 0x6c;
        bytes[1] = (byte) value;

        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;

    }

    //获取静态心率
    public static byte[] getJingTaiHeart() {
        // Produces the same frame as getBaseHeartValue: opcode 0x6d with checksum 0x6d.
        byte[] bytes = new byte[16];
        bytes[0] = 0x6d;
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;

    }

    //获取自动检测心率历史
    public static byte[] getHeartHistory(int value) {
        byte[] bytes = new byte[16];
        bytes[0] = 0x6b;
        bytes[1] = (byte) value;
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //获取PLUS心率历史
    public static byte[] getHeartPlusHistory(int value) {
        // Same layout as getHeartHistory but with opcode 0x2f, and the checksum comes from
        // getCrcValue.
        byte[] bytes = new byte[16];
        bytes[0] = 0x2f;
        bytes[1] = (byte) value;
        bytes[15] = getCrcValue(bytes);
        return bytes;
    }

    public static byte[] getBaseHeartValue() {
        byte[] bytes = new byte[16];
        bytes[0] = 0x6d;
        bytes[15] = getCrcValue(bytes);
        return bytes;

    }

    public static byte [] setBaseHeartValue(int value)
    {
        byte[] bytes = new byte[16];
        bytes[0] = 0x6c;
        bytes[1] = (byte) value;
        bytes[15] = getCrcValue(bytes);
        return bytes;
    }


    /**
     * Reads decimal digits as hexadecimal, which packs 0–99 as BCD: 23 becomes "23" and parses to
     * 0x23 (35). For 100 or more the callers' byte cast keeps the low two digits, so 123 gives
     * 0x123 and then 0x23; a negative number such as -5 parses to -5.
     */
    public static int getBcd(String value)
    {
        return Integer.parseInt(value,16);
    }

    //设置活动目标提醒
    public static byte[] setActivityAlarm(int[] values) {
        // values needs at least seven entries: 0–3 go out as BCD through getBcd, 4 and 5 as plain
        // bytes, and 6 as a 16-bit number low byte first, so 10000 (0x2710) puts 0x10 at index 7
        // and 0x27 at index 8.
        byte[] bytes = new byte[16];
        bytes[0] = 0x25;
        bytes[1] = (byte) getBcd(""+values[0]);
        bytes[2] = (byte) getBcd("" + values[1]);
        bytes[3] = (byte) getBcd("" + values[2]);
        bytes[4] = (byte) getBcd("" + values[3]);
        bytes[5] = (byte) values[4];
        bytes[6] = (byte) values[5];
        bytes[7] = (byte) ((values[6])&0xff);
        bytes[8] = (byte) (((values[6])>>8)&0xff);
        for (int i = 0; i < 15; i++) {
            bytes[15] += bytes[i];
        }
        return bytes;
    }

    //设置自动测量时间
    public static byte[] setAutoHeartTime(int[] values) {

        // values needs at least six entries: 0 and 5 are sent as plain bytes, and 1–4 as BCD
        // through getBcd.
        byte[] bytes = new byte[16];
        bytes[0] = 0x2a;
        bytes[1] = (byte) values[0];
        bytes[2] = (byte) getBcd(""+values[1]);
        bytes[3] = (byte) getBcd(""+values[2]);
        bytes[4] = (byte) getBcd(""+values[3]);
        bytes[5] = (byte) getBcd(""+values[4]);
        bytes[6] = (byte) values[5];
        bytes[15] = getCrcValue(bytes);

        return bytes;
    }

//距离单位
    public static byte[] setDistanceUnit(int isMile) {
        // isMile goes out unchanged as byte 1; the query counterpart, getDistanceUnit, uses opcode
        // 0x4f with no parameter.
        byte[] value = new byte[16];
        value[0] = 0x0f;
        value[1] = (byte) isMile;
        value[15] = getCrcValue(value);
        return value;
    }

    public static byte[] getDistanceUnit() {
        byte[] value = new byte[16];
        value[0] = 0x4f;
        value[15] = getCrcValue(value);
        return value;
    }

//开始实时计步
    public static byte[] startRealTimeMeterMode() {
        byte[] value = new byte[16];
        value[0] = 9;
        // The checksum is written directly as 9 because the opcode is the only non-zero byte.
        value[15] = 9;
        return value;
    }

//打开关闭睡眠模式
    public static byte[] enableSleep(int isEnable) {
        byte[] bytes = new byte[16];
        bytes[0] = 0x62;
        bytes[1] = (byte) isEnable;
        // The int sum is cast to a byte, so it wraps like getCrcValue; isEnable 1 gives 0x62 + 1 =
        // 0x63.
        bytes[15] = (byte) (bytes[0] + bytes[1]);
        return bytes;
    }

    /**
     * Counts whole days from the last entry of datas, read as yy-MM-dd at local midnight, to now,
     * truncating the division, so an entry three and a half days back gives 3. The result is
     * clamped to 0–29; an empty list gives 29 and an unparsable entry gives 0.
     */
    public static int getSendDate(ArrayList<String>datas) {
        int send;
        if (datas.size() == 0) {
            send = 29;
        }else {
            String lastSave = datas.get(datas.size() - 1);
            SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd");

            try {
                long lastS = sf.parse(lastSave).getTime();
                long now = System.currentTimeMillis();
                long day = (now - lastS)/(24*60*60*1000);
                if(day > 29)
                {
                    day = 29;
                }else if(day < 0)
                {
                    day = 0;
                }
                send = (int) day;
            } catch (Exception e) {
                send = 0;
            }
        }
        return send;
    }

    public static byte[] setPersonalInformation(boolean male, int age, int height, int weight, float stepLength) {
        // Each int is cast to a byte, keeping its low 8 bits, so height 175 goes out as 0xAF and
        // values above 255 wrap.
        byte[] bytes = new byte[16];
        bytes[0] = 2;
        bytes[1] = (byte) (male ? 1 : 0);
        bytes[2] = (byte) age;
        bytes[3] = (byte) height;
        bytes[4] = (byte) (weight);
        // The fractional part of stepLength is dropped.
        bytes[5] = (byte) ((int) stepLength);
        // Summing in an int and casting gives the same byte as getCrcValue.
        int a =0;
        for (int i = 0; i < 15; i++) {
            a += bytes[i];
        }
        bytes[15] = (byte) a;
        return bytes;
    }

    public static byte[] getPersonalInformation(){
        byte[] data = new byte[16];
        // Query frame with opcode 0x42 and no parameters.
        data[0] = 0x42;
        data[15] =getCrcValue(data);
        return data;
    }

    public static final byte ResetFactory = 0x12;
    /**
     * With only byte 0 set, the checksum equals the opcode 0x12.
     */
    public static byte[] resetFactoryMode() {
        byte[] data = new byte[16];
        data[0] = ResetFactory;
        int a =0;
        for (int i = 0; i < 15; i++) {
            a += data[i];
        }
        data[15] = (byte) a;
        return data;
    }

    public static final byte CMD_SET_RESSET = 0X2E;
    /**
     * With only byte 0 set, the checksum equals the opcode 0x2E.
     */
    public static byte[] reStart() {
        byte[] data = new byte[16];
        data[0] = CMD_SET_RESSET;
        int a =0;
        for (int i = 0; i < 15; i++) {
            a += data[i];
        }
        data[15] = (byte) a;
        return data;
    }

    /**
     * Opcode 0x2c with byte 1 set to 1; getCrcValue gives 0x2d as the checksum.
     */
    public static byte[] b018PlusRealHeart() {
        byte []data= new byte[16];
        data[0] = 0x2c;
        data[1] = 1;
        data[15] = getCrcValue(data);
        return data;
    }
}
