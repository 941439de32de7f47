/*
 * Abstract holder pairing a raw byte payload with an integer size.
 */
package cn.norretia.locate;

abstract class DataPacket {
    public byte[] payload;
    public int size;
}
