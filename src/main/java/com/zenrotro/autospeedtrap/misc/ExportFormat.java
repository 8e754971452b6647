/*
 * Export file formats, one constant for each format.
 */
package com.zenrotro.autospeedtrap.misc;

public enum ExportFormat {
    ASC, CSV, KML, TSV, TXT
}
