/**
 * Applies package-wide annotations so method parameters in this package are treated as non-null
 * unless annotated otherwise, alongside two further package defaults.
 */
@ParametersAreNonnullByDefault
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.ums.subscribe;

import javax.annotation.ParametersAreNonnullByDefault;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
