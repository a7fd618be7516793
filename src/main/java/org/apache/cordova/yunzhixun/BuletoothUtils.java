/*
 * Builds the byte packages a Bluetooth lock expects for a public key frame, an unlock frame and a
 * command frame. Each builder lays a frame out as checksum, type, length and data, then passes it
 * to ble_send_command, which cuts it into 20-byte packages. The unlock and command builders XOR
 * their data with xorEncode first. Two static counters persist across calls, so the sequence bytes
 * in each result depend on every frame built before it in the process.
 */
package org.apache.cordova.yunzhixun;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class BuletoothUtils {
    private static final String TAG = "BluetoothOpen2Activity";

    private static final int START_PACKAGE = 0x80;
    private static final int MIDDLE_PACKAGE = 0x81;
    private static final int END_PACKAGE = 0x82;
    private static final int SINGLE_PACKAGE = 0x88;

    /**
     * Frame counter shared by all calls; only a single or end package advances it, so all packages
     * of one frame carry the same value, and it is written masked to one byte.
     */
    private static int data_frame_num = 0;
    /**
     * Package counter shared by all calls; it advances on every package and wraps after 255 in the
     * output byte.
     */
    private static int transfer_data_num = 0;

/**
    * 功能：构造公钥帧
    * 输入：
        * String summary 设备摘要
    * 返回：
        * 分包后的发送数据
**/

public static  byte[] buildPublicKeyFrame(String summary){
    byte[] data_send ;
    if(TextUtils.isEmpty(summary)){
    return new byte[0];
}

    if(summary.length()> 10){
     summary = summary.substring(0,9);
}

    // Byte 0 checksum, byte 1 type, byte 2 length, summary bytes from byte 3, rest zero; 15 bytes
    // fit one package, so a single 20-byte package comes back.
    byte[] cmd_public_key = new byte[15];
    cmd_public_key[1] = 0x01; // 帧类型   01
    cmd_public_key[2] = 0x0C;// 长度    12
    byte[] summaryBytes = summary.getBytes();
    System.arraycopy(summaryBytes, 0, cmd_public_key, 3, summaryBytes.length);

    // The checksum covers byte 1 to the end, never byte 0 where it is stored; the same step recurs
    // in each builder.
    byte[] dat = new byte[cmd_public_key.length -1];
    for(int i=1;i<cmd_public_key.length;i++){
    dat[i-1] = cmd_public_key[i];
}

    cmd_public_key[0] = (byte)calc_checksum(dat); //校验和
    data_send = ble_send_command(cmd_public_key);
    return data_send;
}


/**
    * 功能：构造开锁帧
    * 输入：
        * String user_code 用户编码
        * String device_digest 设备摘要
        * String device_number 设备编码
        * int public_key 公钥
    * 返回：
        * 分包后的发送数据
    */
    public static byte[] buildUnlockFrame(String user_code,String device_digest,String device_number,int public_key)
    {
    byte[] data_send;
    byte[] cmd_open_lock;

    // Only user_code and device_number are tested; if either is empty, an empty array is returned.
    if(!TextUtils.isEmpty(user_code) && !TextUtils.isEmpty(device_number)){
    if(user_code.length() > 32){
    user_code = user_code.substring(0,31);
}
    if(device_digest.length() > 9){
    device_digest = device_digest.substring(0,8);
}

    // Data is 0x01, 0x00, the user code from byte 2, the digest from byte 35; with the 3 header
    // bytes the frame is 51 bytes, which becomes 4 packages (15+15+15+6), 80 bytes.
    byte[] buf_txt = new byte[48];
    cmd_open_lock = new byte[51];
    cmd_open_lock[1] = 0x03; // 帧类型   03
    cmd_open_lock[2] = 0x30;// 长度    48
    buf_txt[0]=(byte)0x01;
    buf_txt[1]=(byte)0x00;

    byte[] uCodeb = user_code.getBytes();
    byte[] uDiginb = device_digest.getBytes();

    System.arraycopy(uCodeb, 0, buf_txt, 0+2, uCodeb.length);
    System.arraycopy(uDiginb, 0, buf_txt, 3+32, uDiginb.length);

    Log.d(TAG, ""+byte2hex(uCodeb) + ",uDesc = "+byte2hex(uDiginb) + ",data = "+ byte2hex(buf_txt));

    // ISO-8859-1 maps each char back to one byte, so the 48 encoded bytes come back unchanged in
    // count.
    byte[] buf_txt1 = xorEncode(buf_txt, device_number, public_key).getBytes(StandardCharsets.ISO_8859_1);

    Log.d(TAG, "加密后,encryptedData = "+byte2hex(buf_txt1));

    System.arraycopy(buf_txt1, 0, cmd_open_lock, 0+3, buf_txt1.length); // 数据从第3字节开始
    //获取校验和
    byte[] dat = new byte[cmd_open_lock.length -1];
    for(int i=1;i<cmd_open_lock.length;i++){
    dat[i-1] = cmd_open_lock[i];
}

    cmd_open_lock[0] = (byte)calc_checksum(dat);
    data_send = ble_send_command(cmd_open_lock);
}else{
    data_send = new byte[0];
}
    return data_send;
}

/**
    * 功能：构造命令数据帧
    * 输入：
        * String cmd_id 命令编号
        * String device_number 设备编号
        * int public_key 公钥
    * 返回：
        * 分包后的发送数据
    */
    public static byte[] buildCommandIdFrame(String cmd_id,String device_number, int public_key)
    {
    byte[] data_send;
    byte[] cmd_open_lock;
    if(TextUtils.isEmpty(cmd_id)){
    data_send = new byte[0];
    return data_send;
}

    // 36 data bytes plus the header make 39, giving 3 packages (15+15+9), 60 bytes.
    byte[] buf_txt = new byte[36];
    cmd_open_lock = new byte[39];
    cmd_open_lock[1] = 0x04; // 帧类型   04
    cmd_open_lock[2] = 0x24;// 长度    len = 36
    byte[] cmd_idb = cmd_id.getBytes();

    System.arraycopy(cmd_idb, 0, buf_txt, 0, cmd_idb.length);
    Log.d(TAG, "buildCommandIdFrame() 加密前,cmdid_byte = "+byte2hex(cmd_idb));

    byte[] data_buffs = xorEncode(buf_txt,device_number,public_key).getBytes(StandardCharsets.ISO_8859_1);
    Log.d(TAG, "buildCommandIdFrame() 加密后,encryptedData = "+byte2hex(data_buffs));

    System.arraycopy(data_buffs, 0, cmd_open_lock, 0+3, data_buffs.length); // 数据从第3字节开始
    //获取校验和
    byte[] dat = new byte[cmd_open_lock.length -1];
    for(int i=1;i<cmd_open_lock.length;i++){
    dat[i-1] = cmd_open_lock[i];
}

    cmd_open_lock[0] = (byte)calc_checksum(dat);
    data_send = ble_send_command(cmd_open_lock);
    return data_send;
}



/**
 * Each 20-byte package holds type, frame counter, package counter, the value 15, up to 15 frame
 * bytes, and at byte 19 a checksum over bytes 1 to 3 plus that package's frame bytes.
 */
public static byte[] ble_send_command(byte[] src_data){
    int i,k;
    int Max_datalen = 15;
    int src_len = src_data.length;
    byte[] senddat=null;
    int len_remain=0;
    if((src_data==null)||(src_len<=0)){
    return null;
}
    // Rounded up: 15 bytes give 1 package, 16 give 2, 51 give 4.
    int pack_len = src_len/Max_datalen + (src_len%Max_datalen>0?1:0);
    senddat = new byte[pack_len*20];
    if(pack_len == 1){
    senddat[0] = (byte)SINGLE_PACKAGE;
    senddat[1] = (byte)((data_frame_num++ & 0xFF));
    senddat[2] = (byte)((transfer_data_num++ & 0xFF));// 数据传输帧序号
    senddat[3] = (byte)(Max_datalen & 0x00FF);
    for(i=0;i<src_len;i++){
    senddat[i+4] = src_data[i];
}

    byte[] datas = new byte[src_len+3];
    datas[0] = senddat[1];
    datas[1] = senddat[2];
    datas[2] = senddat[3];
    for(i=0;i<src_len;i++){
    datas[i+3] = src_data[i];
}

    senddat[19] =(byte)calc_checksum(datas);//校验和；
}else{
    for(k = 0;k<pack_len;k++){
    if(k==0){ //第一包
    senddat[0] = (byte)START_PACKAGE;
    senddat[1] = (byte)((data_frame_num & 0xFF));
    senddat[2] = (byte)((transfer_data_num++ & 0xFF));// 数据传输帧序号
    senddat[3] = (byte)(Max_datalen & 0x00FF);
    for(i=0;i<Max_datalen ;i++){
    senddat[i+4] = src_data[i];
}

    byte[] datas = new byte[Max_datalen +3];
    datas[0] = senddat[1];
    datas[1] = senddat[2];
    datas[2] = senddat[3];
    for(i=0;i<Max_datalen ;i++){
    datas[i+3] = src_data[i];
}

    senddat[19] =(byte)calc_checksum(datas);//校验和；
}else if (k == pack_len-1){
    senddat[k*20] = (byte)END_PACKAGE;
    senddat[k*20+1] = (byte)((data_frame_num++ & 0xFF));
    senddat[k*20+2] = (byte)((transfer_data_num++ & 0xFF));// 数据传输帧序号
    // E.g. 51 - 3*15 = 6; the unused data bytes stay zero and are left out of this checksum.
    len_remain = src_len -k*Max_datalen;
    senddat[k*20+3] = (byte)(Max_datalen & 0x00FF);
    for(i=0;i<len_remain;i++) {
    senddat[k * 20 + 4 + i] = src_data[k * Max_datalen + i];
}

    byte[] datas = new byte[len_remain +3];
    datas[0] = senddat[k*20+1];
    datas[1] = senddat[k*20+2];
    datas[2] = senddat[k*20+3];
    for(i=0;i<len_remain;i++){
    datas[i+3] = src_data[k*Max_datalen+i];
}

    senddat[k*20+19] =(byte)calc_checksum(datas);//校验和；
}else{

    //中间包
    senddat[k*20] =(byte)MIDDLE_PACKAGE;
    senddat[k*20+1] =(byte)((data_frame_num & 0xFF));
    senddat[k*20+2] =(byte)((transfer_data_num++ & 0xFF));// 数据传输帧序号
    senddat[k*20+3] =(byte)(Max_datalen & 0x00FF);
    for(i=0;i<Max_datalen;i++) {
    senddat[k * 20 + 4 + i] = src_data[k * Max_datalen + i];
}

    byte[] datas = new byte[Max_datalen+3];
    datas[0] = senddat[k*20+1];
    datas[1] = senddat[k*20+2];
    datas[2] = senddat[k*20+3];
    for(i=0;i<Max_datalen ;i++){
    datas[i+3] = src_data[k*Max_datalen+i];
}

    senddat[k*20+19] =(byte)calc_checksum(datas);//校验和；
}
}
}

    return senddat;
}


/**
    * 累加和校验，取低7位
    */
    public static int calc_checksum(byte[] data){
    byte CheckSum = 0;
    for(int n=0;n<data.length;n++){
    CheckSum +=data[n];
}
    return CheckSum&0x7F;
}

/**
 * XORs every byte in place with the checksum of dev_number's bytes and the low 8 bits of
 * publick_key, so the caller's array changes and a second pass with the same inputs restores it.
 */
public static String xorEncode(byte[] src_data,String dev_number,int publick_key) {
    int cheaksum = BuletoothUtils.calc_checksum(dev_number.getBytes());
    Log.d(TAG, "" +cheaksum);

    for (int i = 0; i < src_data.length; i++) {
    src_data[i] = (byte) ((src_data[i] ^ cheaksum ^ publick_key));
}
    return new String(src_data, StandardCharsets.ISO_8859_1);
}


    /**
     * Two lowercase hex digits per byte, each after a space: {0x0A, 0xFF} gives " 0a ff".
     */
    private static String byte2hex(byte[] buffer) {
    String h = "";

    for (int i = 0; i < buffer.length; i++) {
    String temp = Integer.toHexString(buffer[i] & 0xFF);
    if (temp.length() == 1) {
    temp = "0" + temp;
}
    h = h + " " + temp;
}

    return h;

}
    private static String byte2hex(byte buffer) {
    String temp = Integer.toHexString(buffer & 0xFF);
    if (temp.length() == 1) {
    temp = "0" + temp;
}
    return temp;
}
}
