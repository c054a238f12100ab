/* Stand-in for the shared base library's marker of screens that write action group metadata. */
package com.lorvivik.connexoon.sendable;

public interface IMetaData {
}
