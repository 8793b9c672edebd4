// Stand-in for the Nitro runtime's keep annotation: marks code that native callers reach by name.
package annotations

@Retention(AnnotationRetention.BINARY)
@Target(
  AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY,
  AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR,
  AnnotationTarget.VALUE_PARAMETER,
)
annotation class KeepAnnotation
