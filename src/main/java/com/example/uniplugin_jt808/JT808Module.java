package com.example.uniplugin_jt808;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class JT808Module {
  String TAG = "JT808";
  public static String convertFileSize(long size) {
    if (size < 1024) {
      // 小于1KB
      return  size + " B";
    } else if (size < 1024 * 1024) {
      // 小于1MB
      double sizeInKB = (double) size / 1024;
      return String.format(Locale.US,"%.2f KB", sizeInKB);
    } else if (size < 1024 * 1024 * 1024) {
      // 小于1GB
      double sizeInMB = (double) size / (1024 * 1024);
      return String.format(Locale.US,"%.2f MB", sizeInMB);
    } else {
      // 大于等于1GB
      double sizeInGB = (double) size / (1024 * 1024 * 1024);
      return String.format(Locale.US,"%.2f GB", sizeInGB);
    }
  }
  public List<Integer> stringToHexArray(String receivedHexMsg) {
    int sum = receivedHexMsg.length() / 2;
    List<Integer> arr = new ArrayList<Integer>();
    for (int k = 0; k < sum; k++) {
      arr.add(Integer.parseInt(receivedHexMsg.substring(k * 2, k * 2 + 2), 16));
    }
    return arr;
  }

  public byte[] hexStringToByteArray(String hexString) {
    int len = hexString.length();
    byte[] byteArray = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
    }
    return byteArray;
  }

  public int calculateChecksum(List<Integer> data) {
    int checksum = 0;
    for (int byteValue : data) {
      checksum ^= byteValue;
    }
    return checksum;
  }

  public List<Integer> escapeData(List<Integer> data) {
    List<Integer> escapedData = new ArrayList<>();
    for (int byteValue : data) {
      if (byteValue == 0x7E) {
        escapedData.add(0x7D);
        escapedData.add(0x02);
      } else if (byteValue == 0x7D) {
        escapedData.add(0x7D);
        escapedData.add(0x01);
      } else {
        escapedData.add(byteValue);
      }
    }
    return escapedData;
  }

  public List<Integer> unescapeData(List<Integer> data) {
    List<Integer> unescapedData = new ArrayList<>();
    for (int i = 0; i < data.size(); i++) {
      int value = data.get(i);
      if (value == 0x7D) {
        i++;
        int nextValue = data.get(i);
        if (nextValue == 0x02) {
          unescapedData.add(0x7E);
        } else if (nextValue == 0x01) {
          unescapedData.add(0x7D);
        }
      } else {
        unescapedData.add(value);
      }
    }
    return unescapedData;
  }


  public List<String> decToHex(List<Integer> decArray) {
    List<String> hexArray = new ArrayList<>();
    for (int decNumber : decArray) {
      String hex = Integer.toHexString(decNumber).toUpperCase();
      if (hex.length() == 1) {
        hex = "0" + hex;
      }
      hexArray.add(hex);
    }
    return hexArray;
  }

  public byte[] numberToBytes(int num, int byteLength) {
    byte[] arr = new byte[byteLength];
    for (int i = byteLength - 1; i >= 0; i--) {
      arr[i] = (byte) (num & 0xff);
      num >>= 8;
    }
    return arr;
  }

  public byte[] stringToAscii(String str) {
    byte[] ascii = new byte[str.length()];
    for (int i = 0; i < str.length(); i++) {
      ascii[i] = (byte) str.charAt(i);
    }
    return ascii;
  }

  public String toBCD(int decimal) {
    String decimalStr = Integer.toString(decimal);
    StringBuilder bcd = new StringBuilder();
    for (char digit : decimalStr.toCharArray()) {
      int value = Character.getNumericValue(digit);
      String binary = Integer.toBinaryString(value);
      bcd.append(String.format(Locale.US, "%4s", binary).replace(' ', '0'));
    }
    return bcd.toString();
  }

  private String bcdToString(byte[] bcd) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bcd.length; i++) {
      int high = (bcd[i] >> 4) & 0x0F;
      int low = bcd[i] & 0x0F;
      sb.append(String.format(Locale.US,"%02d", high * 10 + low));
      if (i < bcd.length - 1) {
        sb.append("-");
      }
    }
    return sb.toString();
  }

  public String padBCD(String bcd, int length) {
    int totalBits = length * 4;  // 每位数字占4个二进制位
    if (bcd.length() < totalBits) {
      return String.format(Locale.US,"%-" + totalBits + "s", bcd).replace(' ', '0');  // 使用0填充
    }
    return bcd;
  }

  private byte[] convertToBCD(String dateStr) {
    byte[] bcd = new byte[6];
    if ("00-00-00-00-00-00".equals(dateStr)) {
      return bcd;
    }
    SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd-HH-mm-ss");
    try {
      sdf.parse(dateStr);
      String[] parts = dateStr.split("-");
      for (int i = 0; i < 6; i++) {
        int num = Integer.parseInt(parts[i]);
        bcd[i] = (byte)(((num / 10) << 4) | (num % 10));
      }
    } catch (ParseException e) {
      // 日期无法解析时返回全零
    }
    return bcd;
  }

  public List<String> encodeBCDDate(String date) {
    if (date == null || date.isEmpty()) {
      List<String> zeroBCD = new ArrayList<>();
      for (int i = 0; i < 6; i++) {  // 日期应有6个字节，所以循环6次
        zeroBCD.add(padBCD("0", 1));  // 对于0，BCD码是"0000"，每个字节长4位
      }
      return zeroBCD;
    }

    String[] parts = date.split("-");
    if (parts.length != 6) {
      throw new IllegalArgumentException("日期格式必须为 'YY-MM-DD-HH-MM-SS'");
    }
    List<String> bcdParts = new ArrayList<>();
    for (String part : parts) {
      int value = Integer.parseInt(part);
      String bcd = padBCD(toBCD(value), 1);
      bcdParts.add(bcd);
    }
    return bcdParts;
  }

  public int binToDec(String binStr) {
    return Integer.parseInt(binStr, 2);
  }

  public String decimalArrayToBinaryString(int[] decimalArray) {
    byte[] byteArray = new byte[decimalArray.length];
    for (int i = 0; i < decimalArray.length; i++) {
      byteArray[i] = (byte) decimalArray[i];
    }
    return "";
  }

  public List<Integer> byteArrayToList(byte[] byteArray) {
    List<Integer> integerList = new ArrayList<>();
    for (byte b : byteArray) {
      integerList.add(b & 0xFF); // 转换为0-255的无符号整数
    }
    return integerList;
  }
  public List<String> ListIntArrayToListString(List<Integer> intArray) {
    List<String> stringList = new ArrayList<>();
    for (int b : intArray) {
      stringList.add(String.valueOf(b));
    }
    return stringList;
  }

  public byte[] listToByteArray(List<Integer> integerList) {
    byte[] byteArray = new byte[integerList.size()];
    for (int i = 0; i < integerList.size(); i++) {
      byteArray[i] = (byte) (integerList.get(i) & 0xFF);
    }
    return byteArray;
  }

  public List<Integer> packMessage(int messageID, List<Integer> messageBody, int sequenceNumber, boolean isFragmented, int totalFragments, int fragmentNumber) {
    List<Integer> messageHeader = new ArrayList<>();
    messageHeader.add((messageID >> 8) & 0xFF);  // Message ID 高位字节
    messageHeader.add(messageID & 0xFF);  // Message ID 低位字节


    int bodyLength = messageBody.size();
    int messageProperties = bodyLength;
    if (isFragmented) {
      messageProperties |= 0x8000;
    }
    messageHeader.add((messageProperties >> 8) & 0xFF);  // 长度 高位字节
    messageHeader.add(messageProperties & 0xFF);  // 长度 低位字节

    // 消息流水号
    messageHeader.add((sequenceNumber >> 8) & 0xFF);  // 流水号 高位字节
    messageHeader.add(sequenceNumber & 0xFF);  // 流水号 低位字节

    // 如果消息分包，添加分包字段
    if (isFragmented) {
      messageHeader.add((totalFragments >> 8) & 0xFF);  // 总包数 高位字节
      messageHeader.add(totalFragments & 0xFF);  // 总包数 低位字节
      messageHeader.add((fragmentNumber >> 8) & 0xFF);  // 包序号 高位字节
      messageHeader.add(fragmentNumber & 0xFF);  // 包序号 低位字节
    }

    List<Integer> message = new ArrayList<>(messageHeader);
    message.addAll(messageBody);

    int checksum = calculateChecksum(message);
    message.add(checksum);

    List<Integer> escapedMessage = escapeData(message);

    // 添加标识位
    escapedMessage.add(0, 0x7E);
    escapedMessage.add(0x7E);

    return escapedMessage;
  }

  public class ParsedMessage {
    public String hexMessageID;
    public int messageID;
    public int messageProperties;
    public int sequenceNumber;
    public List<Integer> messageBody;
    public boolean isFragmented;
    public Integer totalFragments;
    public Integer fragmentNumber;

    public ParsedMessage(String hexMessageID, int messageID, int messageProperties, int sequenceNumber,
                         List<Integer> messageBody, boolean isFragmented, Integer totalFragments, Integer fragmentNumber) {
      this.hexMessageID = hexMessageID;
      this.messageID = messageID;
      this.messageProperties = messageProperties;
      this.sequenceNumber = sequenceNumber;
      this.messageBody = messageBody;
      this.isFragmented = isFragmented;
      this.totalFragments = totalFragments;
      this.fragmentNumber = fragmentNumber;
    }

    @Override
    public String toString() {
      return "ParsedMessage{" +
        "hexMessageID='" + hexMessageID + '\'' +
        ", messageID=" + messageID +
        ", messageProperties=" + messageProperties +
        ", sequenceNumber=" + sequenceNumber +
        ", messageBody=" + messageBody +
        ", isFragmented=" + isFragmented +
        ", totalFragments=" + totalFragments +
        ", fragmentNumber=" + fragmentNumber +
        '}';
    }
  }

  public ParsedMessage parseMessage(List<Integer> data) throws Exception {
    int startIndex = data.indexOf(0x7E);
    if (startIndex == -1) {
      throw new Exception("Start delimiter not found");
    }

    int endIndex = data.lastIndexOf(0x7E);
    if (endIndex == -1 || endIndex <= startIndex) {
      throw new Exception("End delimiter not found");
    }

    List<Integer> message = data.subList(startIndex + 1, endIndex);
    List<Integer> unescapedMessage = unescapeData(message);

    int checksum = unescapedMessage.remove(unescapedMessage.size() - 1);
    int calculatedChecksum = calculateChecksum(unescapedMessage);
    if (checksum != calculatedChecksum) {
      throw new Exception("Invalid checksum");
    }

    int messageID = (unescapedMessage.get(0) << 8) | unescapedMessage.get(1);
    String hexMessageID = String.format(Locale.US,"%08X", messageID);

    int messageProperties = (unescapedMessage.get(2) << 8) | unescapedMessage.get(3);
    int bodyLength = messageProperties & 0x7FFF;
    boolean isFragmented = (messageProperties & 0x8000) != 0;

    int sequenceNumber = (unescapedMessage.get(4) << 8) | unescapedMessage.get(5);

    int messageHeaderLength = 6;
    Integer totalFragments = null;
    Integer fragmentNumber = null;
    if (isFragmented) {
      totalFragments = (unescapedMessage.get(6) << 8) | unescapedMessage.get(7);
      fragmentNumber = (unescapedMessage.get(8) << 8) | unescapedMessage.get(9);
      messageHeaderLength += 4;
    }

    List<Integer> messageBody = unescapedMessage.subList(messageHeaderLength, messageHeaderLength + bodyLength);

    return new ParsedMessage(hexMessageID, messageID, messageProperties, sequenceNumber, messageBody,
      isFragmented, totalFragments, fragmentNumber);
  }

  public byte[] encode9201(int code, String serverIP, int tcpPort, int udpPort, int logicalChannel, int avType, int streamType, int storageType, int playbackMode, int playbackSpeed, String startTime, String endTime) {
    // 输出变量
    Log.e(TAG, "serverIP ->"+ serverIP);
    Log.e(TAG, "tcpPort+udpPort ->"+ tcpPort+udpPort);

    // 将IP地址从字符串转换为字节数组
    byte[] ipBytes = stringToAscii(serverIP);

    // 计算消息体的总长度
    int n = ipBytes.length;
    byte[] result = new byte[1 + n + 2 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + 6 + 6];

    // 1. 服务器IP地址长度
    result[0] = (byte) n;

    // 2. 服务器IP地址
    System.arraycopy(ipBytes, 0, result, 1, n);

    // 3. TCP端口
    result[n + 1] = (byte) (tcpPort >> 8);
    result[n + 2] = (byte) tcpPort;

    // 4. UDP端口
    result[n + 3] = (byte) (udpPort >> 8);
    result[n + 4] = (byte) udpPort;

    // 5. 逻辑通道号
    result[n + 5] = (byte) logicalChannel;

    // 6. 音视频资源类型
    result[n + 6] = (byte) avType;

    // 7. 码流类型
    result[n + 7] = (byte) streamType;

    // 8. 存储器类型
    result[n + 8] = (byte) storageType;

    // 9. 回放方式
    result[n + 9] = (byte) playbackMode;

    // 10. 快进或快退倍数
    result[n + 10] = (byte) playbackSpeed;

    // 11. 开始时间
    byte[] startBcd = convertToBCD(startTime);
    System.arraycopy(startBcd, 0, result, n + 11, 6);

    // 12. 结束时间
    byte[] endBcd = convertToBCD(endTime);
    System.arraycopy(endBcd, 0, result, n + 17, 6);

    Log.e(TAG, "9201 ->" + bytesToHex(result,result.length));

    return packData(code,result);
  }

  public byte[] encode9205(int code, int logicalChannel, String startTime, String endTime, int alarmFlag, int resourceType, int streamType, int storageType) {
    // 编码总长度
    int totalLength = 1 + 6 + 6 + 8 + 1 + 1 + 1;

    // 初始化编码结果的字节数组
    byte[] result = new byte[totalLength];

    // 设置逻辑通道号（1字节）
    result[0] = (byte) logicalChannel;

    // 设置开始时间（6字节）
    System.arraycopy(convertToBCD(startTime), 0, result, 1, 6);

    // 设置结束时间（6字节）
    System.arraycopy(convertToBCD(endTime), 0, result, 7, 6);

    // 设置报警标志（8字节，高4字节由无符号扩展得到）
    result[13] = (byte)(((alarmFlag & 0xFFFFFFFFL) >> 56) & 0xFF);
    result[14] = (byte)(((alarmFlag & 0xFFFFFFFFL) >> 48) & 0xFF);
    result[15] = (byte)(((alarmFlag & 0xFFFFFFFFL) >> 40) & 0xFF);
    result[16] = (byte)(((alarmFlag & 0xFFFFFFFFL) >> 32) & 0xFF);
    result[17] = (byte)((alarmFlag >> 24) & 0xFF);
    result[18] = (byte)((alarmFlag >> 16) & 0xFF);
    result[19] = (byte)((alarmFlag >> 8) & 0xFF);
    result[20] = (byte)(alarmFlag & 0xFF);

    // 设置音视频资源类型（1字节）
    result[21] = (byte)resourceType;

    // 设置码流类型（1字节）
    result[22] = (byte)streamType;

    // 设置存储器类型（1字节）
    result[23] = (byte)storageType;

    Log.e(TAG, "9205 ->" + bytesToHex(result,result.length));
    return packData(code,result);
  }

  // 解析每一组数据
  public JSONObject decodeSingleGroup1205(byte[] singleGroupData) {
    JSONObject decodedData = new JSONObject();

    // 逻辑通道号
    int logicalChannel = singleGroupData[0] & 0xFF;
    decodedData.put("logicalChannel", logicalChannel);

    // 开始时间
    byte[] startBcd = new byte[6];
    System.arraycopy(singleGroupData, 1, startBcd, 0, 6);
    String startTime = bcdToString(startBcd);
    decodedData.put("startTime", startTime);

    // 结束时间
    byte[] endBcd = new byte[6];
    System.arraycopy(singleGroupData, 7, endBcd, 0, 6);
    String endTime = bcdToString(endBcd);
    decodedData.put("endTime", endTime);

    // 报警标志
    long alarmFlag = 0;
    for (int i = 0; i < 8; i++) {
      alarmFlag <<= 8;
      alarmFlag |= singleGroupData[i + 13] & 0xFF;
    }
    decodedData.put("alarmFlag", alarmFlag);

    // 音视频资源类型
    int resourceType = singleGroupData[21] & 0xFF;
    decodedData.put("resourceType", resourceType);

    // 码流类型
    int streamType = singleGroupData[22] & 0xFF;
    decodedData.put("streamType", streamType);

    // 存储器类型
    int storageType = singleGroupData[23] & 0xFF;
    decodedData.put("storageType", storageType);

    // 文件大小（4字节大端序）
    int sizeByte0 = singleGroupData[24] & 0xFF;
    int sizeByte1 = singleGroupData[25] & 0xFF;
    int sizeByte2 = singleGroupData[26] & 0xFF;
    int fileSizeInt = sizeByte2 << 8;
    fileSizeInt = fileSizeInt | (sizeByte1 << 16);
    fileSizeInt = fileSizeInt | (sizeByte0 << 24);

    int sizeByte3 = singleGroupData[27] & 0xFF;

    fileSizeInt = fileSizeInt | sizeByte3;

    String fileSize = convertFileSize(fileSizeInt & 0xFFFFFFFFL);

    decodedData.put("fileSize", fileSize);

    return decodedData;
  }

  // 解析1205数据
  public ArrayList<JSONObject> decode1205(byte[] data) {
    final int DATA_LENGTH_PER_GROUP = 1 + 6 + 6 + 8 + 1 + 1 + 1 + 4;

    byte[] firstSix = new byte[6];
    System.arraycopy(data, 0, firstSix, 0, 6);

    byte[] remaining = new byte[data.length - 6];
    System.arraycopy(data, 6, remaining, 0, remaining.length);
    int groupCount = remaining.length / DATA_LENGTH_PER_GROUP;

    ArrayList<JSONObject> result = new ArrayList<>();

    for (int i = 0; i < groupCount; i++) {
      int startIndex = i * DATA_LENGTH_PER_GROUP;
      byte[] singleGroupData = new byte[DATA_LENGTH_PER_GROUP];
      System.arraycopy(remaining, startIndex, singleGroupData, 0, DATA_LENGTH_PER_GROUP);
      result.add(decodeSingleGroup1205(singleGroupData));
    }
    return result;
  }

  public byte[] encode9101(String ip, int port,int channel,int type,int streamType) {
    List<Byte> bufferArray = new ArrayList<>();
    stringToAscii(ip);

    // 1. 添加IP地址长度及IP地址
    bufferArray.add((byte) ip.length());
    byte[] ipAddressGBK = ip.getBytes(Charset.forName("GBK"));
    for (byte b : ipAddressGBK) {
      bufferArray.add(b);
    }

    // 2. 添加TCP端口（2字节大端序）
    byte[] portBytes = numberToBytes(port, 2);
    for (byte b : portBytes) {
      bufferArray.add(b);
    }

    // 3. 添加UDP端口（2字节大端序）
    byte[] udpPortBytes = numberToBytes(port,2);
    for (byte b : udpPortBytes) {
      bufferArray.add(b);
    }

    // 4. 添加逻辑通道号（1字节）
    bufferArray.add((byte) channel);

    // 5. 添加音视频资源类型（1字节）
    bufferArray.add((byte) type);

    // 6. 添加码流类型（1字节）
    bufferArray.add((byte) streamType);

    byte[] finalBuffer = new byte[bufferArray.size()];
    for (int i = 0; i < bufferArray.size(); i++) {
      finalBuffer[i] = bufferArray.get(i);
    }

    return finalBuffer;
  }


  public static List<String> buf2hex(byte[] data) {
    List<String> hexList = new ArrayList<>();
    for (byte b : data) {
      hexList.add(String.format(Locale.US,"%02X", b));
    }
    return hexList;
  }

  public List<String> splitStringByLength(String input, int length) {
    List<String> result = new ArrayList<>();
    int inputLength = input.length();
    for (int i = 0; i < inputLength; i += length) {
      int endIndex = Math.min(i + length, inputLength);
      result.add(input.substring(i, endIndex));
    }
    return result;
  }

  private static void writeIntToByteBuffer(ByteBuffer buffer, int value) {
    buffer.put((byte) (value >> 24));
    buffer.put((byte) (value >> 16));
    buffer.put((byte) (value >> 8));
    buffer.put((byte) value);
  }

  public List<byte[]>  encode8F07(String text,String fileName, int code) throws UnsupportedEncodingException {
    byte[] data = text.getBytes("GBK");

    // 分区大小
    double everyPkgSize = 900;

    // 初始化变量
    long totalPkg;
    List<byte[]> dataList = new ArrayList<>();
    List<byte[]> resultList = new ArrayList<>();
    int length = data.length;
    Log.e(TAG, "text ==>"+ text);
    Log.e(TAG, "importName ->"+ data.length);

    // 判断是否需要分区
    if (length > everyPkgSize) {
      totalPkg = Math.round(Math.ceil(length / everyPkgSize));
      for (int i = 1; i <= totalPkg; i++) {
        int end = (int) (i * everyPkgSize);

        end = (end > length) ? length : end;
        byte[] bytes = Arrays.copyOfRange(data, (int)((i - 1) * everyPkgSize), end);
        dataList.add(bytes);
      }
    } else {
      dataList.add(data);
    }

    int pkgTotal = dataList.size();

    // 合并并发送数据
    byte[] importName = "UserCfg.ini".getBytes("GBK");
    new FileSystem();
    for (int i = 0; i < pkgTotal; i++) {
      byte[] pkgData = dataList.get(i);
      String hex = bytesToHex(pkgData,pkgData.length);
      Log.e(TAG, "hex ==>"+ hex);
      ByteBuffer buffer = ByteBuffer.allocate(11  + importName.length + pkgData.length);
      buffer.put((byte) pkgTotal);  // 表示总共有多少个包
      writeIntToByteBuffer(buffer, length);  // 表示数据总长度

      buffer.put((byte) (i + 1));  // 当前包序号
      writeIntToByteBuffer(buffer, pkgData.length);  // 当前包数据长度
      buffer.put((byte) importName.length); // 表示当前包辐传输文件名称长度
      buffer.put(importName);
      buffer.put(pkgData);
      byte[] dataContents = new byte[buffer.position()];
      buffer.flip();
      buffer.get(dataContents);
      resultList.add(packData(code,dataContents));
    }
    return resultList;
  }

  public byte[] packData(int code, byte[] buffer){
    List<Integer> send = packMessage(code, byteArrayToList(buffer),1000,false,0,0);
    return listToByteArray(send);
  }
  public static List<Object> encodePackage(byte[] data) {
    List<Object> result = new ArrayList<>();
    if (data.length < 23) {
      System.out.println("部分包 存在长度小于23");
      result.add(1);
      byte[] dataCopy = new byte[data.length];
      System.arraycopy(data, 0, dataCopy, 0, data.length);
      result.add(dataCopy);

      result.add(3);
      return result;
    }

    byte[] header = new byte[23];
    System.arraycopy(data, 0, header, 0, 23);

    byte[] content = new byte[data.length - 23];
    System.arraycopy(data, 23, content, 0, data.length - 23);

    byte[] type = new byte[1];
    System.arraycopy(header, 6, type, 0, 1);

    byte[] streamType = new byte[1];
    System.arraycopy(header, 4, streamType, 0, 1);

    byte[] dataLeng = new byte[header.length - 19];
    System.arraycopy(header, 19, dataLeng, 0, header.length - 19);

    String getContetLeng = String.join("", buf2hex(dataLeng));

    int parsedNum = (int) Long.parseLong(getContetLeng, 16);

    result.add(parsedNum);
    result.add(content);
    result.add(type);
    result.add((int) streamType[0]);

    return result;
  }


  public byte[] encode(int code, String text) {
    byte[] buffer;
    if (code == 0x9101) {
      String ip = text.split("@")[0];
      String port = text.split("@")[1];
      String channel = text.split("@")[2];
      buffer = encode9101(ip,Integer.parseInt(port),Integer.parseInt(channel),1,1);
    }else {
      buffer = text.getBytes(Charset.forName("GBK"));
    }
    return packData(code, buffer);
  }

  byte[][] splitBySingleTilde(byte[] original) {
    if (original == null || original.length == 0) {
      return new byte[0][];
    }

    List<byte[]> parts = new ArrayList<>();
    int start = 0; // 截取开始索引
    boolean hasStart = false;

    for (int i = 0; i < original.length; i++) {
      if (original[i] == (byte)0x7E) { // 找到单个 ~
        if (!hasStart) {
          start = i;
          hasStart = true;
        } else {
          int length = i - start + 1;
          byte[] part = new byte[length];
          System.arraycopy(original, start, part, 0, length);
          parts.add(part);
          hasStart = false;
        }
      }
    }

    if (hasStart) {
      int length = original.length - start;
      byte[] lastPart = new byte[length];
      System.arraycopy(original, start, lastPart, 0, length);
      parts.add(lastPart);
    }

    return parts.toArray(new byte[0][]);
  }

  public String decode(byte[] bytes) throws Exception {
    JSONObject result = new JSONObject();
    List<Integer> data = byteArrayToList(bytes);
    ParsedMessage content = parseMessage(data);

    result.put("code", content.messageID);

    String decodedText;
    if (content.messageID == 0x0F06) {
      byte[] imageByte = listToByteArray(content.messageBody);
      String base64 = Base64.encodeToString(imageByte, Base64.NO_WRAP);
      decodedText = "data:image/jpg;base64," + base64;
    } else if (content.messageID == 0x1205) {
      ArrayList<JSONObject> results = decode1205(listToByteArray(content.messageBody));
      Log.e(TAG, "1205 -->" + results);
      decodedText = JSONObject.toJSONString(results);
    } else if (content.messageID == 0x8001) {
      int status =  content.messageBody.get(4);
      // 应答ID（第2、3字节）为0x0002时是心跳应答
      int replyId =  (content.messageBody.get(2) << 8) | content.messageBody.get(3);
      if (replyId==2){
        return "";
      }
      Log.e(TAG, "通用应答 ->" +status+" -> 0：成功/确认；1：失败；2：消息有误；3：不支持");
      decodedText = "" + status;
    } else if (content.messageID == 0x0F08) {
     Log.e(TAG, "text ==>"+ content.messageProperties +"==="+ content.messageBody.size()+"==="+data.size());
      String fillStr = "";

      // 除去不规则开头进行切割
      byte[][] packages = splitBySingleTilde(bytes);
      for (int i = 0; i < packages.length; i++) {
        List<Integer> packageData = byteArrayToList(packages[i]);
        ParsedMessage packageMessage = parseMessage(packageData);
        // 每个分包的消息体：总包数(1) 总长度(4) 包序号(1) 包长度(4) 文件名长度(1) 文件名，之后才是文件内容
        List<Integer> packageBody = packageMessage.messageBody;
        List<Integer> resultList = packageBody.subList(11 + packageBody.get(10), packageBody.size());
        fillStr += new String(listToByteArray(resultList), Charset.forName("GBK"));
      }

      decodedText = fillStr.replaceAll("UserCfg.ini", "").replaceAll("\\u000B", "");
    } else {
      decodedText = new String(listToByteArray(content.messageBody), StandardCharsets.ISO_8859_1);
    }

    result.put("data", decodedText);
    return JSONObject.toJSONString(result);
  }

  // 服务类（TCPServer）覆盖以下三个方法：初始化参数、启动服务、关闭服务；编解码本身无需处理
  public void init(JSONObject data) {
  }

  public void create(int port, Context con, Simba.Callback callback) {
  }

  public void close() {
  }

  public String bytesToHex(byte[] bytes, int length) {
    StringBuilder hexString = new StringBuilder();
    for (int i = 0; i < length; i++) {
      String hex = Integer.toHexString(0xFF & bytes[i]);
      if (hex.length() == 1) {
        hexString.append('0');
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }
}
