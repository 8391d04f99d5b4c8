/*
 * Thread subclass that declares no members and inherits all of Thread's behavior unchanged.
 */
package com.obtabex.safebox.thread;

public class LogReadThread extends Thread {
}
