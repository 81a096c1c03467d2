/*
 * Integer type codes held as constants; the interface declares no methods.
 */
package com.lorvizo.trackingm.tracker.core.network.packet;

public interface Packet {
    int L = 0;
    int D = 1;
    int B = 3;
    int M = 4;
    int I = 5;
    int AD = 10;
    int AB = 20;
    int AM = 30;
    int AI = 40;
}
