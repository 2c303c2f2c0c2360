package org.prinevik.ai.designer.validation;

/**
 * Its single method lets a lambda act as a validator.
 */
@FunctionalInterface
public interface IValidator<T> {
    // 返回 null 表示校验通过
    // 返回 String 表示错误信息
    String validate(T value);
}
