/*
 * Builds byte commands for a Bluetooth LE door device and splits each one into 20-byte radio
 * packets. Each build method fills a frame in which byte 1 is a command number and byte 2 a data
 * length. It may XOR-mask the payload through xorEncode, then stores a 7-bit checksum of bytes 1
 * onward in byte 0 and passes the frame to ble_send_command. That method cuts the frame into
 * 15-byte chunks and wraps each chunk with a packet-type flag, two sequence counters and a
 * checksum. The counters are static and shared by every caller, so each call advances them.
 */
package com.dalbemex.ble;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class BuletoothUtils {

	private static final String TAG = "BluetoothOpen2Activity";
	
	/**
	 * These flags go in byte 0 of each 20-byte packet: a lone packet gets SINGLE_PACKAGE, and a
	 * split frame gets START, then MIDDLE for any inner packets, then END.
	 */
	private static final int SINGLE_PACKAGE = 136;   // 单包标志(1000 1000)
	private static final int START_PACKAGE = 128;    // 一组中第一个数据包起始标志(1000 0000)
	private static final int MIDDLE_PACKAGE = 129;   // 一组中间部分数据包起始标志(1000 0001)
	private static final int END_PACKAGE = 130;      // 一组最后一个数据包起始标志(1000 0010)


	/**
	 * Only its low 8 bits go on the wire. It advances once per frame, on the single or last
	 * packet, so every packet of one frame carries the same value.
	 */
	private static int data_frame_num=0;//帧连续性号，发送其低8位，取值范围0~255
	/**
	 * Advances once for every packet sent, whatever its type.
	 */
	private static int transfer_data_num=0;//组连续性号

	/**
	 * 公匙发送
	 * @param strPublicKey 公匙
	 * @return byte[]
	 */
	public static byte[] buildPublicKeyFrame(String strPublicKey){
		// Empty input yields an empty array and never reaches ble_send_command.
		if (TextUtils.isEmpty(strPublicKey)){
			return new byte[0];
		}
		if(strPublicKey.length()>10){
			strPublicKey=strPublicKey.substring(0,9);
		}
		// The layout is checksum, command, length, then key bytes from offset 3. At 15 bytes it
		// fits one packet.
		byte[] frame=new byte[15];
		frame[1]=1;	 //命令字高8位
		frame[2]=12;	//数据长度
		byte[] publicey_bytes = strPublicKey.getBytes();
		System.arraycopy(publicey_bytes, 0, frame, 3, publicey_bytes.length);
		// Copies bytes 1 to the end so the checksum leaves out byte 0, which receives it.
		byte[] cash2=new byte[frame.length-1];
		for(int i=1;i<frame.length;i++){
			cash2[i-1]=frame[i];
		}
		frame[0] = (byte) calc_checksum(cash2);//校验和
		return ble_send_command(frame);
	}

	/**
	 * 门禁开门
	 * @param userCode 用户
	 * @param userDesc 描述信息
	 * @param throughNb 门共用编号
	 * @return byte[]
	 */
	public static byte[] buildUnlockFrame(String userCode, String userDesc, String throughNb, int public_key){
		// userDesc is not checked, so a null description fails at its length call.
		if (TextUtils.isEmpty(userCode)||TextUtils.isEmpty(throughNb)){
			return new byte[0];
		}
		if(userCode.length()>32){
			userCode=userCode.substring(0,31);
		}
		if (userDesc.length()>9){
			userDesc=userDesc.substring(0,8);
		}
		// The 51 bytes are 3 header bytes and 48 masked payload bytes. ble_send_command splits
		// them into 4 packets (51/15 = 3, remainder 6), 80 bytes in all.
		byte[] frame=new byte[51];
		frame[1]=3;	 //命令字高8位
		frame[2]=48;	//数据包有效数据长度
		// The payload holds 1 and 0 in its first two bytes, the user code from offset 2, and the
		// description from offset 35.
		byte[] cash=new byte[48];
		cash[0]=1;
		cash[1]=0;
		byte[] code=userCode.getBytes();
		byte[] desc=userDesc.getBytes();
		System.arraycopy(code, 0, cash, 2, code.length);
		System.arraycopy(desc, 0, cash, 35, desc.length);
		Log.d(TAG,"" + byte2hex(code) + ",uDesc = " + byte2hex(desc) + ",data = " + byte2hex(cash));
		// xorEncode masks cash in place. The ISO-8859-1 round trip turns each char back into the
		// same byte, so 48 bytes come out.
		byte[] encryptedData = xorEncode(cash, throughNb, public_key).getBytes(StandardCharsets.ISO_8859_1);
		Log.d(TAG,"加密后,encryptedData = " + byte2hex(encryptedData));
		System.arraycopy(encryptedData, 0, frame, 3, encryptedData.length);

		byte[] cash2=new byte[frame.length-1];
		for(int i=1;i<frame.length;i++){
			cash2[i-1]=frame[i];
		}
		frame[0] = (byte) calc_checksum(cash2);//校验和
		return ble_send_command(frame);
	}

	/**
	 * 发送命令字
	 * @param cmdid 命令字id
	 * @param throughNb 门共用编号
	 * @return byte[]
	 */
	public static byte[] buildCommandIdFrame(String cmdid, String throughNb, int public_key){
		if (TextUtils.isEmpty(cmdid)){
			return new byte[0];
		}
		// The 39 bytes are 3 header bytes and 36 payload bytes, which ble_send_command sends as 3
		// packets.
		byte[] frame=new byte[39];
		frame[1]=4;	 //命令字高8位
		frame[2]=36;	//数据包有效数据长度
		byte[] cash=new byte[36];
		byte[] cmdid_byte = cmdid.getBytes();
		System.arraycopy(cmdid_byte, 0, cash, 0, cmdid_byte.length);
		Log.d(TAG,"buildCommandIdFrame() 加密前,cmdid_byte = " + byte2hex(cmdid_byte));
		// Same masking as the unlock frame, keyed by throughNb and public_key.
		byte[] encryptedData = xorEncode(cash, throughNb, public_key).getBytes(StandardCharsets.ISO_8859_1);
		Log.d(TAG,"buildCommandIdFrame() 加密后,encryptedData = " + byte2hex(encryptedData));
		System.arraycopy(encryptedData, 0, frame, 3, encryptedData.length);
		byte[] cash2=new byte[frame.length-1];
		for(int i=1;i<frame.length;i++){
			cash2[i-1]=frame[i];
		}
		frame[0] = (byte) calc_checksum(cash2);//校验和
		return ble_send_command(frame);
	}

	/**
	 * 蓝牙发送命令
	 * @param src 待发送的命令帧
	 * @return 按20字节分包后的数据，src为空时返回null
	 */
	public static byte[] ble_send_command(byte[] src){
		int  src_len = src.length;
		if(src!=null && src_len>0){
			//蓝牙包数取整
			int package_num = (src_len/15) + ((src_len%15)>0?1:0);
			byte[] command = new byte[package_num * 20];
			//数据不超过15字节时不分组
			if(package_num==1){
				command[0]= (byte)SINGLE_PACKAGE;	//分组标志
				// A single packet advances both counters.
				command[1]= (byte)(data_frame_num++ & 0xFF);	//帧连续性号
				command[2]= (byte)(transfer_data_num++ & 0xFF);	//组连续性号
				command[3]= 15;	//数据长度
				for(int i=0;i<src_len;i++) command[i+4]=src[i];

				// The checksum covers the frame counter, group counter, length byte and data, but
				// not the flag byte.
				byte[] cash2=new byte[src_len+3];
				cash2[0]=command[1];cash2[1]=command[2];cash2[2]=command[3];
				for(int j=0;j<src_len;j++) cash2[j+3]=src[j];
				command[19]= (byte)calc_checksum(cash2);//校验和
			}else{
				for(int n=0;n<package_num;n++){
					//第一组数据
					if(n==0){
						command[0]= (byte)START_PACKAGE;	//分组标志
						// The first and middle packets read the frame counter without advancing
						// it. Only the end packet advances it.
						command[1]= (byte)(data_frame_num & 0xFF);	//帧连续性号
						command[2]= (byte)(transfer_data_num++ & 0xFF);	//组连续性号
						command[3]=15;	//数据长度
						for(int i=0;i<15;i++) command[i+4]=src[i];

						byte[] cash2=new byte[18];
						cash2[0]=command[1];cash2[1]=command[2];cash2[2]=command[3];
						for(int j=0;j<15;j++) cash2[j+3]=src[j];
						command[19]= (byte)calc_checksum(cash2);//校验和
					}
					//最后一组数据
					else if(n==package_num-1){
						command[n*20]= (byte)END_PACKAGE;	//分组标志
						command[n*20+1]= (byte)(data_frame_num++ & 0xFF);	//帧连续性号
						command[n*20+2]= (byte)(transfer_data_num++ & 0xFF);	//组连续性号
						// src_len becomes the remainder for the last chunk. For example, 39 - 30 =
						// 9 bytes.
						src_len -= 15*n;
						command[n*20+3]= 15;	//数据长度
						for(int i=0;i<src_len;i++) command[n*20+i+4]=src[15*n+i];

						byte[] cash2=new byte[src_len+3];
						cash2[0]=command[n*20+1];cash2[1]=command[n*20+2];cash2[2]=command[n*20+3];
						for(int j=0;j<src_len;j++) cash2[j+3]=src[15*n+j];
						command[n*20+19]= (byte)calc_checksum(cash2);//校验和
					}
					//中间组数据
					else{
						command[n*20]= (byte)MIDDLE_PACKAGE;	//分组标志
						command[n*20+1]= (byte)(data_frame_num & 0xFF);	//帧连续性号
						command[n*20+2]= (byte)(transfer_data_num++ & 0xFF);	//组连续性号
						command[n*20+3]=15;	//数据长度
						for(int i=0;i<15;i++) command[n*20+i+4]=src[15*n+i];

						byte[] cash2=new byte[18];
						cash2[0]=command[n*20+1];cash2[1]=command[n*20+2];cash2[2]=command[n*20+3];
						for(int j=0;j<15;j++) cash2[j+3]=src[15*n+j];
						command[n*20+19]= (byte)calc_checksum(cash2);//校验和
					}
				}
			}
			return command;
		}
		return null;
	}

	/**
	 * 校验字节生产<br>
	 * 	按字节求累加和，并将累加和的最高位清零
	 *
	 * @param bytes 目标byte数组
	 * @return int
	 */
	public static int calc_checksum(byte[] bytes) {
		// The sum is kept in a byte, so it wraps modulo 256 as it goes.
		byte CheckSum = 0;
		for(int i=0; i<bytes.length; i++) {
			CheckSum += bytes[i];
		}
		// Clears the top bit, so the result is 0 to 127. For example, 0x70 + 0x20 = 0x90, which
		// masks to 0x10.
		return CheckSum & 0x7F;
	}

	/**
	 * 数据异或加密
	 * @param data 加密目标数据
	 * @param ble_number 门编号
	 * @return String
	 */
	public static String xorEncode(byte[] data, String ble_number, int public_key) {
		// The key is the 7-bit checksum of the door number's bytes. Combined with public_key by
		// XOR, only the low 8 bits affect each byte.
		int cheaksum = calc_checksum(ble_number.getBytes());
		Log.d(TAG,cheaksum + "");
		for(int i=0; i<data.length; i++){
			// Overwrites the caller's array. Applying the same key again restores the original
			// bytes.
			data[i] = (byte) (data[i] ^ cheaksum ^ public_key);
		}
		// ISO-8859-1 maps each byte value 0 to 255 to one char, so getBytes with the same charset
		// gives back these bytes.
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Formats each byte as two lowercase hex digits, each preceded by a space. It is used only for
	 * debug logs.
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

	/**
	 * Pads single-digit values to two hex digits.
	 */
	private static String byte2hex(byte b) {
		String temp = Integer.toHexString(b & 0xFF);
		if (temp.length() == 1) {
			temp = "0" + temp;
			return temp;
		}else{
			return temp;
		}
	}
}
