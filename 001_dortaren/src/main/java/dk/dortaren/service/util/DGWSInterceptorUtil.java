package dk.dortaren.service.util;

import dk.medcom.dgws._2006._04.dgws_1_0.DGWSFault;
import dk.dortaren.hsuid.Attribute;
import dk.dortaren.hsuid.HealthcareServiceUserIdentificationHeaderUtil;
import dk.dortaren.hsuid._2016._08.hsuid_1_1.HsuidHeader;
import dk.dortaren.hsuid.hsuidattributes.ValidatedHsuidAttributes;
import dk.dortaren.service.HealthcareProfCheck;
import dk.dortaren.service.SecurityCheck;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.interceptor.InvocationContext;
import javax.xml.ws.Holder;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.Security;

public class DGWSInterceptorUtil {
    /**
     * Finder en header af typen headerClass i ctx.
     */
    public static <T> T getHeader(Class<T> headerClass, InvocationContext ctx) {
        // Holder arguments are unwrapped, and the first argument in parameter order whose value
        // matches wins. When nothing matches, an IllegalArgumentException is thrown, which
        // getValidatedHsuidAttributes turns into a DGWSFault.
        for (Object obj : ctx.getParameters()) {
            if (obj != null) {
                if (obj instanceof Holder<?>) {
                    obj = ((Holder<?>) obj).value;
                }
                if (obj != null && headerClass.isInstance(obj)) {
                    return headerClass.cast(obj);
                }
            }
        }
        throw new IllegalArgumentException("Den påkrævede header mangler for klassen " + headerClass);
    }
    
    /**
     * Finder en header af typen headerClass i ctx, når headeren optræder som et Holder-objekt.
     */
    public static <T> Holder<T> getHeaderWithHolder(Class<T> headerClass, InvocationContext ctx) {
        // Only Holder arguments count. A Holder whose value is null or of another type is skipped,
        // so callers can fall back to plain arguments. The unchecked cast rests on the isInstance
        // check of the current value.
        for (Object obj : ctx.getParameters()) {
            if (obj != null && obj instanceof Holder<?>) {
                if (headerClass.isInstance(((Holder<?>) obj).value)) {
                    @SuppressWarnings("unchecked")
                    Holder<T> headerHolder = (Holder<T>)obj;
                    if (headerHolder.value != null) {
                        return headerHolder;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Den påkrævede header med Holder mangler for klassen " + headerClass);
    }
    
    public static ValidatedHsuidAttributes getValidatedHsuidAttributes(InvocationContext ctx) throws DGWSFault {
        try {
            // Any IllegalArgumentException in this block is reported as the missing-header fault.
            // That includes one thrown during validation.
            Holder<HsuidHeader> hsuidHolder = getHsuidHeader(ctx);
            return validateHsuidHeader(hsuidHolder.value);
        } catch (IllegalArgumentException e) {
            // Converting internal IllegalArgumentException into DGWSFault if header is not found
            throw new DGWSFault("Brugertype kan ikke bestemmes grundet manglede HSUID header.", "missing_required_header");
        }
    }

    public static ValidatedHsuidAttributes validateHsuidHeader(HsuidHeader hsuidHeaderJaxb) {
        List<Attribute> hsuidAttributeList = HealthcareServiceUserIdentificationHeaderUtil.getHealthcareServiceUserIdentificationHeaderAttributes(hsuidHeaderJaxb);
        return ValidatedHsuidAttributes.newInstance(hsuidAttributeList);
    }
    
    /**
     * Finder en HSUID header i ctx, først blandt argumenter der optræder som Holder-objekter,
     * bagefter evt. blandt andre argumenter.
     */
    public static Holder<HsuidHeader> getHsuidHeader(InvocationContext ctx) {
        try {
            // Assignments to a returned Holder argument reach the caller. The fallback wraps a
            // plain argument in a new Holder, so assignments to that Holder do not reach the
            // caller.
            return getHeaderWithHolder(HsuidHeader.class, ctx);
        } catch (IllegalArgumentException iae) {
            // (An illegal argument means no JAXWS header objects contained Holders with an
            // retrievable object)
            return new Holder<HsuidHeader>(getHeader(HsuidHeader.class, ctx));
        }
    }

    /**
     * Finder en Security header i ctx, først blandt argumenter der optræder som Holder-objekter,
     * bagefter evt. blandt andre argumenter.
     */
    public static Holder<Security> getSecurityHeader(InvocationContext ctx) {
        try {
            // Same lookup order as getHsuidHeader: Holder arguments first, then plain arguments.
            return getHeaderWithHolder(Security.class, ctx);
        } catch (IllegalArgumentException iae) {
            // (An illegal argument means no JAXWS header objects contained Holders with an
            // retrievable object)
            return new Holder<Security>(getHeader(Security.class, ctx));
        }
    }

    /**
     * Finder sikkerhedskravene som er angivet med @SecurityCheck på metoden eller klassen
     */
    public static SecurityCheck findSecurityCheck(InvocationContext ctx) {
        return findAnnotated(ctx, SecurityCheck.class);
    }
    
    /**
     * Finder sundhedsfaglige krav som er angivet med @HealthcareProfCheck på metoden eller klassen
     */
    public static HealthcareProfCheck findHealthcareProfCheck(InvocationContext ctx) {
        return findAnnotated(ctx, HealthcareProfCheck.class);
    }

    public static <T extends Annotation> T findAnnotated(InvocationContext ctx, Class<T> cl) {
        // An annotation on the method takes precedence over one on the class. For an @Inherited
        // annotation such as SecurityCheck, the class lookup also finds it on superclasses. The
        // result is null when neither is present.
        T t = ctx.getMethod().getAnnotation(cl);
        if (t == null) {
            t = ctx.getMethod().getDeclaringClass().getAnnotation(cl);
        }
        return t;
    }
}
