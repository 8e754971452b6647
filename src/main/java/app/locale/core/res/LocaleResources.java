/*
 * Integer resource identifiers for the plugin's menu entries (don't save, help, save) and for the
 * breadcrumb format and separator strings.
 */
package app.locale.core.res;

public final class LocaleResources
{
   public static final int twofortyfouram_locale_menu_dontsave = 0x7f0d007b;
   
   public static final int twofortyfouram_locale_menu_help = 0x7f0d007c;
   
   public static final int twofortyfouram_locale_menu_save = 0x7f0d007d;
   
   public static final int twofortyfouram_locale_breadcrumb_format = 0x7f0d0079;
   
   public static final int twofortyfouram_locale_breadcrumb_separator = 0x7f0d007a;
   
}
