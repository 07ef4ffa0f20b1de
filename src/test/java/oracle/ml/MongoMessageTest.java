package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class MongoMessageTest {

  @Test
  void formatsMessageWithItsArguments() {
    assertEquals("MONGO-3069: $group: the field total uses $foo, which is not an accumulator",
        MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get("$group", "total", "$foo"));
  }

  @Test
  void everyConstantHasATextFitForSql() throws Exception {
    for (Field f : MongoMessage.class.getFields()) {
      if (Modifier.isStatic(f.getModifiers()) && f.getType() == MongoMessage.class) {
        // Some texts are written into SQL string literals, where a quote would end the literal.
        assertFalse(((MongoMessage) f.get(null)).get("x", "y", "z").contains("'"), f.getName());
      }
    }
  }
}
