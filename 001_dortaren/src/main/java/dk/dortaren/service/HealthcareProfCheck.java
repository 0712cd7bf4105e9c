package dk.dortaren.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;

/**
 * Interceptor binding that enforces DGWS controls on a service, requiring
 * at least the given security level.
 */
@Inherited
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface HealthcareProfCheck {

	// Has no default, so every use must name a level; @Inherited only carries a class-level use to
	// subclasses.
	@Nonbinding
	SecurityLevel requiredSecurity();
	
}
