/*
 * Turns a Base64-encoded SAML 2.0 Response into a flat map of string keys and values that callers
 * read to decide whether a login is accepted. parseXMLResponse decodes the XML, parses it with
 * OpenSAML and, when configured to, checks the Response signature against a public key read from a
 * certificate file. It then pulls the first assertion's ID, subject name, issuer, status,
 * audience, validity window, recipient and attribute values, recording a flag for each check. The
 * static configuration fields are read once at class load and drive the signature, issuer and host
 * checks. The summary key isValid is "true" only when every flag holds and a non-empty user was
 * found.
 */
package com.mitevan.epim.shared.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps no per-call state in fields; each call builds its own map and parser pool, so results from
 * one call never carry into the next.
 */
public class SAMLParser 
{
	/**
	 * Expected issuer, compared case-insensitively with the assertion's Issuer value; the config
	 * lookup falls back to a built-in default when the key is unset.
	 */
	private static String issuer = EnvironmentManager.getInstance().getConfig("fromApp.secureAuth.certification.issuer", "https://secureauth.example");
	/**
	 * Path of the X.509 certificate file whose public key verifies the Response signature; the
	 * file is read from disk on every call that validates.
	 */
	private static String certificateFilePath = EnvironmentManager.getInstance().getConfig("fromApp.secureAuth.certificate.public.key.file.location", "C:/certs/certificate.cer");
	/**
	 * Switch for both the signature and the issuer checks: only "true", "y" or "1", in any case,
	 * turn them on; any other value leaves both flags at their initial true.
	 */
	private static String validateCertificate = EnvironmentManager.getInstance().getConfig("fromApp.secureAuth.certificate.validate.signature", "true");
	/**
	 * Base URL of this application, read with no fallback; its host is what the audience and
	 * recipient hosts must match. If it stays null, URI.create throws inside parseXMLResponse and
	 * that call ends with isValid false.
	 */
	private static String webappsBaseUrl = EnvironmentManager.getInstance().getConfig("webapps.baseUrl");

	/**
	 * Output order follows HashMap iteration, so entries do not print in the order they were
	 * stored.
	 */
	public static void main(String[] args) 
	{
		try
		{
			String responseString = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiPz48c2FtbDJwOlJlc3BvbnNlIHhtbG5zOnNhbWwycD0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOnByb3RvY29sIiBEZXN0aW5hdGlvbj0iaHR0cDovL2VjMi01NC0xNjQtMTQ4LTEwOS5jb21wdXRlLTEuYW1hem9uYXdzLmNvbS93ZWJjbS9sb2dpbi5kbyIgSUQ9ImlkMzUyNzQ5MTM1NzUzMDMyMDIzODU3Nzc3NyIgSXNzdWVJbnN0YW50PSIyMDE4LTA4LTEzVDIwOjIzOjMyLjAxOFoiIFZlcnNpb249IjIuMCI+PHNhbWwyOklzc3VlciB4bWxuczpzYW1sMj0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOmFzc2VydGlvbiIgRm9ybWF0PSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6bmFtZWlkLWZvcm1hdDplbnRpdHkiPmh0dHA6Ly93d3cub2t0YS5jb20vZXhra2JzcGNoN0dHNUQ1QkoweDc8L3NhbWwyOklzc3Vlcj48ZHM6U2lnbmF0dXJlIHhtbG5zOmRzPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwLzA5L3htbGRzaWcjIj48ZHM6U2lnbmVkSW5mbz48ZHM6Q2Fub25pY2FsaXphdGlvbk1ldGhvZCBBbGdvcml0aG09Imh0dHA6Ly93d3cudzMub3JnLzIwMDEvMTAveG1sLWV4Yy1jMTRuIyIvPjxkczpTaWduYXR1cmVNZXRob2QgQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxLzA0L3htbGRzaWctbW9yZSNyc2Etc2hhMjU2Ii8+PGRzOlJlZmVyZW5jZSBVUkk9IiNpZDM1Mjc0OTEzNTc1MzAzMjAyMzg1Nzc3NzciPjxkczpUcmFuc2Zvcm1zPjxkczpUcmFuc2Zvcm0gQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwLzA5L3htbGRzaWcjZW52ZWxvcGVkLXNpZ25hdHVyZSIvPjxkczpUcmFuc2Zvcm0gQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxLzEwL3htbC1leGMtYzE0biMiLz48L2RzOlRyYW5zZm9ybXM+PGRzOkRpZ2VzdE1ldGhvZCBBbGdvcml0aG09Imh0dHA6Ly93d3cudzMub3JnLzIwMDEvMDQveG1sZW5jI3NoYTI1NiIvPjxkczpEaWdlc3RWYWx1ZT51U1dUK1lQOHEydDlob1RhRmpub1NXc2ZieGFSZGRFcUJRYXR1ZDRrYjZNPTwvZHM6RGlnZXN0VmFsdWU+PC9kczpSZWZlcmVuY2U+PC9kczpTaWduZWRJbmZvPjxkczpTaWduYXR1cmVWYWx1ZT5oZDc1OUdNWnR1Q2x3Qkc2aWtmOEZOUzFDbmU2Ti9VbS9Td292Qm1sRXA0bmVFVndBcFRtV1dpN0JYQmFreXR5dm04OFQ3QnpHTEdSRkg4bk9zWTVscksyejNza3d1MGRLczhvS1BGYU90Mm9aOWluZzZPYUljN1paa2FwRXZKSnRzQ0hLNC9Jc1Axb0VMdnNJQjNJWERNeGtsOGFNSlFrV040Q0RqMWpLdEpxaStSVlBIZVJRaTVTOFpTeVRUV0gxaE1UWFFiY2U5akRuTXc3blo1bmFlK2dOS3ZxRmRJTTl2SGZRN1RJYWtKd3ptMW9FSlJHd2F2WmNhSDg3c1pIV09uM2szTmlkUG1OdmtMN3FCVXRGc3pzU0R0RlZMeWFzNnVzdU1qT21BVHZSY3l4K0c4R2dvK3FMTkRHN1pSbldTOEp1dStDdzlVR0d3azl6NU9CNkE9PTwvZHM6U2lnbmF0dXJlVmFsdWU+PGRzOktleUluZm8+PGRzOlg1MDlEYXRhPjxkczpYNTA5Q2VydGlmaWNhdGU+TUlJRG9EQ0NBb2lnQXdJQkFnSUdBVjJtNmZiU01BMEdDU3FHU0liM0RRRUJDd1VBTUlHUU1Rc3dDUVlEVlFRR0V3SlZVekVUTUJFRwpBMVVFQ0F3S1EyRnNhV1p2Y201cFlURVdNQlFHQTFVRUJ3d05VMkZ1SUVaeVlXNWphWE5qYnpFTk1Bc0dBMVVFQ2d3RVQydDBZVEVVCk1CSUdBMVVFQ3d3TFUxTlBVSEp2ZG1sa1pYSXhFVEFQQmdOVkJBTU1DR1J2ZEdadmIyUnpNUnd3R2dZSktvWklodmNOQVFrQkZnMXAKYm1adlFHOXJkR0V1WTI5dE1CNFhEVEUzTURnd016QTNNRFF6TjFvWERUSTNNRGd3TXpBM01EVXpObG93Z1pBeEN6QUpCZ05WQkFZVApBbFZUTVJNd0VRWURWUVFJREFwRFlXeHBabTl5Ym1saE1SWXdGQVlEVlFRSERBMVRZVzRnUm5KaGJtTnBjMk52TVEwd0N3WURWUVFLCkRBUlBhM1JoTVJRd0VnWURWUVFMREF0VFUwOVFjbTkyYVdSbGNqRVJNQThHQTFVRUF3d0laRzkwWm05dlpITXhIREFhQmdrcWhraUcKOXcwQkNRRVdEV2x1Wm05QWIydDBZUzVqYjIwd2dnRWlNQTBHQ1NxR1NJYjNEUUVCQVFVQUE0SUJEd0F3Z2dFS0FvSUJBUUNSQ2NocApQR3cwZTR0L0ROWHhzK2NYY0ZKUVhXdzRVNktMSC82VllnU1JKVkNJNEc2VU9KU3g5T0FYQlErS0RTaWYrNTFqY2JsZFJGQ2FadjNQCmVuaENuc2d5bklJQU9zZWprYzRNWUZNZGZndXIyYUc0RHV6K3BnckVhbCtjeHdhdEdqQWdQd2hrb2hYYkdlYk9JZ0RxMWpjV0NiUGIKQXQ5UDhkWXg0N2tENG1wRUh3QkxTUXNTSVovaGlaSmpYUnRETGJDRGhzbXFNbjlaV250VnBlaW1BWTZhajE4aG5NUGZ4VGN4eHNmaAozdlRiUDk4UWZpU25kU010ZWhwSk5MeTdaMW1WKzRjU2t6YlhQZ1puQndhd3Z2SnovbFZ4bmIvcjRPQUVZbmdSY3l2aHhOVWszbmlGCi9qNXNaVEFKRS9FaGtJRmhHUUtid2hZVGMyWXk0ZXVYQWdNQkFBRXdEUVlKS29aSWh2Y05BUUVMQlFBRGdnRUJBRTFJZmYvZjdsaDYKeTNWdFdJK0JRS09VZzcvNnBzMkhUNCtoR1BEWTJhQ3ZCd2tyYTgzYWhTalVXZ1o1N2FZUE9ORXJ5bkZHcXdHOE9iaWpPN3kxVk51MwpGRWF6N2h3c0pGOWNnYnQxTSs3R2t2bWtWY1ZMQXIwekMyeEp1Nm13RjhuZ3NFZDE4bllVcGpxTXhMckZwVE9laGtnR09qMnJEM2Y4CmRzN0F0WE1oMkJzY2l1endjUjAzaEs4alJMSkU4bUtkdkFYM2Vkb3RyQVFwVTl0ZVBCdW43ZTl2Zk9FUllYSHVoVGZTT1FFRU0rN1AKSjl3SWF0Y1ZjckhaRVhTRmxDeHlJTHNBZDBsRmRPenNCU0lPTmJtdldwUUNmSXh3WmM1enNkME12QWZvUGNwYXF3VFlsMUJwU2E3MApTVDQwZVZjOTFEODNDM05ieEZEdk1JVDRacDA9PC9kczpYNTA5Q2VydGlmaWNhdGU+PC9kczpYNTA5RGF0YT48L2RzOktleUluZm8+PC9kczpTaWduYXR1cmU+PHNhbWwycDpTdGF0dXMgeG1sbnM6c2FtbDJwPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6cHJvdG9jb2wiPjxzYW1sMnA6U3RhdHVzQ29kZSBWYWx1ZT0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOnN0YXR1czpTdWNjZXNzIi8+PC9zYW1sMnA6U3RhdHVzPjxzYW1sMjpBc3NlcnRpb24geG1sbnM6c2FtbDI9InVybjpvYXNpczpuYW1lczp0YzpTQU1MOjIuMDphc3NlcnRpb24iIElEPSJpZDM1Mjc0OTEzNTc2MzkxNTg4OTQ5MTg2OTkiIElzc3VlSW5zdGFudD0iMjAxOC0wOC0xM1QyMDoyMzozMi4wMThaIiBWZXJzaW9uPSIyLjAiPjxzYW1sMjpJc3N1ZXIgRm9ybWF0PSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6bmFtZWlkLWZvcm1hdDplbnRpdHkiIHhtbG5zOnNhbWwyPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YXNzZXJ0aW9uIj5odHRwOi8vd3d3Lm9rdGEuY29tL2V4a2tic3BjaDdHRzVENUJKMHg3PC9zYW1sMjpJc3N1ZXI+PGRzOlNpZ25hdHVyZSB4bWxuczpkcz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC8wOS94bWxkc2lnIyI+PGRzOlNpZ25lZEluZm8+PGRzOkNhbm9uaWNhbGl6YXRpb25NZXRob2QgQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxLzEwL3htbC1leGMtYzE0biMiLz48ZHM6U2lnbmF0dXJlTWV0aG9kIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8wNC94bWxkc2lnLW1vcmUjcnNhLXNoYTI1NiIvPjxkczpSZWZlcmVuY2UgVVJJPSIjaWQzNTI3NDkxMzU3NjM5MTU4ODk0OTE4Njk5Ij48ZHM6VHJhbnNmb3Jtcz48ZHM6VHJhbnNmb3JtIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMC8wOS94bWxkc2lnI2VudmVsb3BlZC1zaWduYXR1cmUiLz48ZHM6VHJhbnNmb3JtIEFsZ29yaXRobT0iaHR0cDovL3d3dy53My5vcmcvMjAwMS8xMC94bWwtZXhjLWMxNG4jIi8+PC9kczpUcmFuc2Zvcm1zPjxkczpEaWdlc3RNZXRob2QgQWxnb3JpdGhtPSJodHRwOi8vd3d3LnczLm9yZy8yMDAxLzA0L3htbGVuYyNzaGEyNTYiLz48ZHM6RGlnZXN0VmFsdWU+cEt6RWZLY2pLbDNIL1pnR0hKM3p2NytzZEpZL2RMbENQZlYxMHd3c0FjOD08L2RzOkRpZ2VzdFZhbHVlPjwvZHM6UmVmZXJlbmNlPjwvZHM6U2lnbmVkSW5mbz48ZHM6U2lnbmF0dXJlVmFsdWU+SDZuQ1pTaVZpQ2ZaVjNxbXB6SXVDcDgvNkxVRzgxQkptTUU1UG5FdVdORFVXeThlZW41emgwaHp0VXZGd0RrZlk3ZjhvcnNBZnNQNHNMNzJYb0R2NlZId0l6dTFhWjFIN0V3Skx0djJNQWJJQ3hYN1duQTNxRTdpOHh6R3prNnJmTXp6bG96ejBYSktTK1kzaWRpcGh6b2dNL2VtdUFtTE5LdHpqVjNRQzdyaFpqQlhqczIraEJMUUtKbXRmNFNqaG03YXh6cTZFWWVWMWM0dll6ZDJEc0dOdnhnSHJZS2o2d3FoUEU3QWk2dzNXQ3dCcVF3QnlFWmh5cEdJbVk0ZFpsdGlIcHduWUhETGNyZStXellNVkU2WG5WS3pLbnVYM3hnbEovZ2J3NU16QXdpNkwvQ1E5dDFqdXNtY3hsNVNqVWRmeG0vR1NVc2JoajdycFF1VVhBPT08L2RzOlNpZ25hdHVyZVZhbHVlPjxkczpLZXlJbmZvPjxkczpYNTA5RGF0YT48ZHM6WDUwOUNlcnRpZmljYXRlPk1JSURvRENDQW9pZ0F3SUJBZ0lHQVYybTZmYlNNQTBHQ1NxR1NJYjNEUUVCQ3dVQU1JR1FNUXN3Q1FZRFZRUUdFd0pWVXpFVE1CRUcKQTFVRUNBd0tRMkZzYVdadmNtNXBZVEVXTUJRR0ExVUVCd3dOVTJGdUlFWnlZVzVqYVhOamJ6RU5NQXNHQTFVRUNnd0VUMnQwWVRFVQpNQklHQTFVRUN3d0xVMU5QVUhKdmRtbGtaWEl4RVRBUEJnTlZCQU1NQ0dSdmRHWnZiMlJ6TVJ3d0dnWUpLb1pJaHZjTkFRa0JGZzFwCmJtWnZRRzlyZEdFdVkyOXRNQjRYRFRFM01EZ3dNekEzTURRek4xb1hEVEkzTURnd016QTNNRFV6Tmxvd2daQXhDekFKQmdOVkJBWVQKQWxWVE1STXdFUVlEVlFRSURBcERZV3hwWm05eWJtbGhNUll3RkFZRFZRUUhEQTFUWVc0Z1JuSmhibU5wYzJOdk1RMHdDd1lEVlFRSwpEQVJQYTNSaE1SUXdFZ1lEVlFRTERBdFRVMDlRY205MmFXUmxjakVSTUE4R0ExVUVBd3dJWkc5MFptOXZaSE14SERBYUJna3Foa2lHCjl3MEJDUUVXRFdsdVptOUFiMnQwWVM1amIyMHdnZ0VpTUEwR0NTcUdTSWIzRFFFQkFRVUFBNElCRHdBd2dnRUtBb0lCQVFDUkNjaHAKUEd3MGU0dC9ETlh4cytjWGNGSlFYV3c0VTZLTEgvNlZZZ1NSSlZDSTRHNlVPSlN4OU9BWEJRK0tEU2lmKzUxamNibGRSRkNhWnYzUAplbmhDbnNneW5JSUFPc2Vqa2M0TVlGTWRmZ3VyMmFHNER1eitwZ3JFYWwrY3h3YXRHakFnUHdoa29oWGJHZWJPSWdEcTFqY1dDYlBiCkF0OVA4ZFl4NDdrRDRtcEVId0JMU1FzU0laL2hpWkpqWFJ0RExiQ0Roc21xTW45WldudFZwZWltQVk2YWoxOGhuTVBmeFRjeHhzZmgKM3ZUYlA5OFFmaVNuZFNNdGVocEpOTHk3WjFtVis0Y1NremJYUGdabkJ3YXd2dkp6L2xWeG5iL3I0T0FFWW5nUmN5dmh4TlVrM25pRgovajVzWlRBSkUvRWhrSUZoR1FLYndoWVRjMll5NGV1WEFnTUJBQUV3RFFZSktvWklodmNOQVFFTEJRQURnZ0VCQUUxSWZmL2Y3bGg2CnkzVnRXSStCUUtPVWc3LzZwczJIVDQraEdQRFkyYUN2QndrcmE4M2FoU2pVV2daNTdhWVBPTkVyeW5GR3F3RzhPYmlqTzd5MVZOdTMKRkVhejdod3NKRjljZ2J0MU0rN0drdm1rVmNWTEFyMHpDMnhKdTZtd0Y4bmdzRWQxOG5ZVXBqcU14THJGcFRPZWhrZ0dPajJyRDNmOApkczdBdFhNaDJCc2NpdXp3Y1IwM2hLOGpSTEpFOG1LZHZBWDNlZG90ckFRcFU5dGVQQnVuN2U5dmZPRVJZWEh1aFRmU09RRUVNKzdQCko5d0lhdGNWY3JIWkVYU0ZsQ3h5SUxzQWQwbEZkT3pzQlNJT05ibXZXcFFDZkl4d1pjNXpzZDBNdkFmb1BjcGFxd1RZbDFCcFNhNzAKU1Q0MGVWYzkxRDgzQzNOYnhGRHZNSVQ0WnAwPTwvZHM6WDUwOUNlcnRpZmljYXRlPjwvZHM6WDUwOURhdGE+PC9kczpLZXlJbmZvPjwvZHM6U2lnbmF0dXJlPjxzYW1sMjpTdWJqZWN0IHhtbG5zOnNhbWwyPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YXNzZXJ0aW9uIj48c2FtbDI6TmFtZUlEIEZvcm1hdD0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6MS4xOm5hbWVpZC1mb3JtYXQ6ZW1haWxBZGRyZXNzIj5Db2RpZnlAZG90Zm9vZHMuY29tPC9zYW1sMjpOYW1lSUQ+PHNhbWwyOlN1YmplY3RDb25maXJtYXRpb24gTWV0aG9kPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6Y206YmVhcmVyIj48c2FtbDI6U3ViamVjdENvbmZpcm1hdGlvbkRhdGEgTm90T25PckFmdGVyPSIyMDE4LTA4LTEzVDIwOjI4OjMyLjAxOFoiIFJlY2lwaWVudD0iaHR0cDovL2VjMi01NC0xNjQtMTQ4LTEwOS5jb21wdXRlLTEuYW1hem9uYXdzLmNvbS93ZWJjbS9sb2dpbi5kbyIvPjwvc2FtbDI6U3ViamVjdENvbmZpcm1hdGlvbj48L3NhbWwyOlN1YmplY3Q+PHNhbWwyOkNvbmRpdGlvbnMgTm90QmVmb3JlPSIyMDE4LTA4LTEzVDIwOjE4OjMyLjAxOFoiIE5vdE9uT3JBZnRlcj0iMjAxOC0wOC0xM1QyMDoyODozMi4wMThaIiB4bWxuczpzYW1sMj0idXJuOm9hc2lzOm5hbWVzOnRjOlNBTUw6Mi4wOmFzc2VydGlvbiI+PHNhbWwyOkF1ZGllbmNlUmVzdHJpY3Rpb24+PHNhbWwyOkF1ZGllbmNlPkVudGVyd29ya3M8L3NhbWwyOkF1ZGllbmNlPjwvc2FtbDI6QXVkaWVuY2VSZXN0cmljdGlvbj48L3NhbWwyOkNvbmRpdGlvbnM+PHNhbWwyOkF1dGhuU3RhdGVtZW50IEF1dGhuSW5zdGFudD0iMjAxOC0wOC0xM1QyMDoyMzozMi4wMThaIiBTZXNzaW9uSW5kZXg9ImlkMTUzNDE5MTgxMjAxOC4xNjE1MzIwNTkiIHhtbG5zOnNhbWwyPSJ1cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YXNzZXJ0aW9uIj48c2FtbDI6QXV0aG5Db250ZXh0PjxzYW1sMjpBdXRobkNvbnRleHRDbGFzc1JlZj51cm46b2FzaXM6bmFtZXM6dGM6U0FNTDoyLjA6YWM6Y2xhc3NlczpQYXNzd29yZFByb3RlY3RlZFRyYW5zcG9ydDwvc2FtbDI6QXV0aG5Db250ZXh0Q2xhc3NSZWY+PC9zYW1sMjpBdXRobkNvbnRleHQ+PC9zYW1sMjpBdXRoblN0YXRlbWVudD48L3NhbWwyOkFzc2VydGlvbj48L3NhbWwycDpSZXNwb25zZT4=";

			HashMap<String,String> returnMap = parseXMLResponse(responseString);
			
			for(Map.Entry<String,String> e : returnMap.entrySet())
			{
			    System.out.println(e.getKey() + "=" + e.getValue());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Never throws a checked exception and never returns null: every outcome, parse errors
	 * included, is reported through the returned map. Keys are written as steps proceed, so after
	 * an early return or exception the map still holds what was gathered so far, such as
	 * decodedMsg and Issue Instant.
	 */
	public static HashMap<String, String> parseXMLResponse(String msg)
	{
		HashMap<String, String> returnMap = new HashMap<String, String>();
		try
		{
			// decodeBase64 skips characters outside the Base64 alphabet rather than failing, so
			// malformed input usually surfaces later as an XML parse error.
			String decodedMsg = new String(Base64.decodeBase64(msg));
			// The raw XML is stored before any check runs, so callers get it even when later steps
			// fail.
			returnMap.put("decodedMsg", decodedMsg);

			InputStream stream = new ByteArrayInputStream(decodedMsg.getBytes("UTF-8"));

			// Loads OpenSAML's default configuration, which registers the unmarshallers the
			// factory lookup below depends on; it must run before
			// Configuration.getUnmarshallerFactory.
			DefaultBootstrap.bootstrap();

			Schema schema = SAMLSchemaBuilder.getSAML11Schema();

			BasicParserPool parserPoolManager = new BasicParserPool();
			// Namespace awareness is needed so getNamespaceURI and getLocalName on the root return
			// values the unmarshaller lookup can match.
			parserPoolManager.setNamespaceAware(true);
			parserPoolManager.setIgnoreElementContentWhitespace(true);
			parserPoolManager.setSchema(schema);

			// Reject DOCTYPE declarations so no external entities are resolved
			parserPoolManager.setExpandEntityReferences(false);
			Map<String, Boolean> builderFeatures = new HashMap<String, Boolean>();
			builderFeatures.put("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
			// With this feature on, a document containing any DOCTYPE fails in parse and lands in
			// the outer catch with isValid false.
			parserPoolManager.setBuilderFeatures(builderFeatures);

			Document document = parserPoolManager.parse(stream);
			Element metadataRoot = document.getDocumentElement();
			// The root element's qualified name selects the unmarshaller; a samlp:Response root
			// yields the Response unmarshaller.
			QName qName = new QName(metadataRoot.getNamespaceURI(), metadataRoot.getLocalName(),
					metadataRoot.getPrefix());
			// If no unmarshaller is registered for the root's name this is null, and the next call
			// throws NullPointerException into the outer catch.
			Unmarshaller unmarshaller = Configuration.getUnmarshallerFactory().getUnmarshaller(qName);

			// A root of another registered SAML type unmarshals but fails this cast with
			// ClassCastException, again ending in the outer catch.
			Response response = (Response) unmarshaller.unmarshall(metadataRoot);

			returnMap.put("Issue Instant", (response.getIssueInstant()).toString());
			// When the reference ID is null, toString throws and the whole call reports isValid
			// false.
			returnMap.put("Signature Reference ID", response.getSignatureReferenceID().toString());

			// Starts true so that, with validation switched off, the signature flag passes and
			// does not block isValid.
			boolean isSignatureValid = true;
			if(validateCertificate != null && (validateCertificate.equalsIgnoreCase("true") || validateCertificate.equalsIgnoreCase("y") 
					|| validateCertificate.equalsIgnoreCase("1"))) 
			{
				try
				{				
					File certificateFile = new File(certificateFilePath);
					InputStream inputStream2 = new FileInputStream(certificateFile);
					CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
					// generateCertificate accepts DER or PEM encoding. A missing or unreadable
					// file goes to the catch below, which records ErrorMsg and returns early.
					X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(inputStream2);
					inputStream2.close();
		
					// The certificate's key is re-encoded and rebuilt through an RSA KeyFactory,
					// so a certificate holding a non-RSA key fails in generatePublic and takes the
					// early-return catch path.
					X509EncodedKeySpec  keySpec  = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		
					// Records which JCA provider supplies the RSA KeyFactory, for diagnostics.
					returnMap.put("Security Provider", keyFactory.getProvider().toString());
			
					PublicKey publicKey = keyFactory.generatePublic(keySpec);   
					BasicX509Credential publicCredential = new BasicX509Credential();
					// Only the public key is set on the credential, so the validator verifies
					// against that key alone.
					publicCredential.setPublicKey(publicKey);
		
					SignatureValidator signatureValidator = new SignatureValidator(publicCredential);
					// getSignature is null when the Response element carries no ds:Signature
					// child; that case returns at once with isValid false.
					Signature signature = response.getSignature();
					
					if(signature == null)
					{
						System.err.println("signature is null");
						isSignatureValid = false;
						returnMap.put("isSignatureValid", "false");
						returnMap.put("isValid", "false");
						returnMap.put("ErrorMsg", "signature is null");
							
						return returnMap;
					}
					
					try
					{
						// The profile validator checks the signature's structure, such as its
						// reference matching the signed element's ID, before the cryptographic
						// check; if it fails, signatureValidator never runs.
						new SAMLSignatureProfileValidator().validate(signature);
						signatureValidator.validate(signature);
					}
					catch(ValidationException ve)
					{
						isSignatureValid = false;
						returnMap.put("isSignatureValid", "false");
						returnMap.put("isValid", "false");
	
						System.err.println("Failed signatureValidator.validate  error message:  " + ve.getMessage());
						ve.printStackTrace();
						if(ve.getCause() != null)
						{
							ve.getCause().getMessage();
							System.err.println("Failed signatureValidator.validate error cause " + ve.getCause().getMessage());
						}
						returnMap.put("ErrorMsg", ve.getMessage());
						
						return returnMap;
					}
				}
				catch(Exception ex)
				{
					// Catches the remaining failures of the certificate and key steps, such as a
					// missing file or wrong key type, and returns at once, so no later check runs.
					isSignatureValid = false;
					returnMap.put("isSignatureValid", "false");
					returnMap.put("isValid", "false");
					returnMap.put("ErrorMsg", ex.getMessage());
					System.err.println("validateCertificate failed exception:  " + ex.getMessage());
					ex.printStackTrace();
					
					return returnMap;
				}
			}			
			// Reached only when the signature passed or validation was switched off; every failing
			// path above has already returned.
			returnMap.put("isSignatureValid", "" + isSignatureValid);

			boolean isDateValid = true;
			boolean isStatusValid = true;
			boolean isIssuerValid = true;
			String user = null;

			// Only the first assertion is read. An empty assertion list makes get(0) throw
			// IndexOutOfBoundsException, which the outer catch handles; the null checks below
			// cover a null element, not an empty list.
			Assertion decryptedAssertion = response.getAssertions().get(0);
			returnMap.put("assertionID", decryptedAssertion.getID());

			if (decryptedAssertion != null && decryptedAssertion.getID() != null)
			{
				returnMap.put("assertionID", decryptedAssertion.getID());
			}
			else
			{
				returnMap.put("assertionID", "");
			}

			// The user is the subject's NameID value; it stays null when any link in the chain is
			// missing, which alone forces isValid to false at the end.
			if (decryptedAssertion != null && decryptedAssertion.getSubject() != null
					&& decryptedAssertion.getSubject().getNameID() != null
					&& decryptedAssertion.getSubject().getNameID().getValue() != null)
			{
				user = decryptedAssertion.getSubject().getNameID().getValue();
				returnMap.put("user", decryptedAssertion.getSubject().getNameID().getValue());
			}
			else
			{
				returnMap.put("user", "");
			}

			if (decryptedAssertion != null && decryptedAssertion.getIssuer() != null
					&& decryptedAssertion.getIssuer().getValue() != null)
			{
				returnMap.put("issuer", decryptedAssertion.getIssuer().getValue());
				if(validateCertificate != null && (validateCertificate.equalsIgnoreCase("true") || validateCertificate.equalsIgnoreCase("y") 
						|| validateCertificate.equalsIgnoreCase("1"))) 
				{				
					// When validation is off, or when the assertion has no Issuer, isIssuerValid
					// keeps its initial true.
					if (issuer != null && issuer.equalsIgnoreCase(decryptedAssertion.getIssuer().getValue()))
					{
						isIssuerValid = true;
					}
					else
					{
						isIssuerValid = false;
					}
				}
			}
			else
			{
				returnMap.put("issuer", "");
			}
			returnMap.put("isIssuerValid", "" + isIssuerValid);

			if (response != null && response.getStatus() != null && response.getStatus().getStatusCode() != null
					&& response.getStatus().getStatusCode().getValue() != null)
			{
				returnMap.put("statusCode", response.getStatus().getStatusCode().getValue());
				// Only the SAML 2.0 Success code counts as valid; a missing Status or StatusCode
				// leaves statusCode empty and isStatusValid true.
				if (response.getStatus().getStatusCode().getValue().equalsIgnoreCase("urn:oasis:names:tc:SAML:2.0:status:Success"))
				{
					isStatusValid = true;
				}
				else
				{
					isStatusValid = false;
				}
			}
			else
			{
				returnMap.put("statusCode", "");
			}
			returnMap.put("isStatusValid", "" + isStatusValid);

			if (decryptedAssertion != null && decryptedAssertion.getConditions() != null)
			{
				// Only the first audience of the first restriction is read. An empty restrictions
				// or audiences list makes get(0) throw instead of reaching the else branch, ending
				// in the outer catch.
				if (decryptedAssertion.getConditions().getAudienceRestrictions() != null
						&& decryptedAssertion.getConditions().getAudienceRestrictions().get(0) != null
						&& decryptedAssertion.getConditions().getAudienceRestrictions().get(0).getAudiences() != null
						&& decryptedAssertion.getConditions().getAudienceRestrictions().get(0).getAudiences()
								.get(0) != null
						&& decryptedAssertion.getConditions().getAudienceRestrictions().get(0).getAudiences()
								.get(0).getAudienceURI() != null)
				{
					returnMap.put("audience",
							decryptedAssertion.getConditions().getAudienceRestrictions().get(0).getAudiences()
									.get(0).getAudienceURI());
				}
				else
				{
					returnMap.put("audience", "");
				}

				// One timestamp serves both bounds, so the two comparisons agree on what now
				// means.
				DateTime now = new DateTime(System.currentTimeMillis());
				returnMap.put("now", now.toString());

				DateTime NotBeforeDate = decryptedAssertion.getConditions().getNotBefore();
				if (NotBeforeDate != null)
				{
					boolean bA = NotBeforeDate.isBefore(now.getMillis());
					boolean bE = NotBeforeDate.isEqual(now.getMillis());
					returnMap.put("notBeforeDate.isBeforeNow()", "" + bA);
					returnMap.put("notBeforeDate.isEqualNow()", "" + bE);
					// NotBefore passes when it is earlier than or equal to now; a NotBefore one
					// millisecond in the future fails.
					isDateValid = isDateValid && (bA || bE);
					returnMap.put("notBeforeDate", NotBeforeDate.toString());
				}
				else
				{
					returnMap.put("notBeforeDate", "");
				}

				DateTime notOnOrAfter = decryptedAssertion.getConditions().getNotOnOrAfter();
				if (notOnOrAfter != null)
				{
					boolean bA = notOnOrAfter.isAfter(now.getMillis());
					boolean bE = notOnOrAfter.isEqual(now.getMillis());
					returnMap.put("notOnOrAfter.isAfterNow()", "" + bA);
					returnMap.put("notOnOrAfter.isEqualNow()", "" + bE);
					// Equality passes here too, so the window is inclusive at both ends. Example:
					// NotBefore 10:00 and NotOnOrAfter 10:10; at 10:05 and at exactly 10:10 both
					// checks pass, while at 10:11 isAfter and isEqual are both false and
					// isDateValid becomes false.
					isDateValid = isDateValid && (bA || bE);
					returnMap.put("notOnOrAfter", notOnOrAfter.toString());
				}
				else
				{
					returnMap.put("notOnOrAfter", "");
				}
				returnMap.put("isDateValid", "" + isDateValid);
			}
			else
			{
				// Without a Conditions element no date check runs and isDateValid stays true, but
				// the empty audience later makes the host check fail.
				returnMap.put("audience", "");
				returnMap.put("NotBeforeDate", "");
				returnMap.put("NotOnOrAfter", "");
				returnMap.put("OneTimeUse", "");
				returnMap.put("isDateValid", "" + isDateValid);
			}

			// the audience and the recipient must name this server (the host of webapps.baseUrl)
			String recipient = "";
			// Recipient comes from the first SubjectConfirmation's data only; when that data is
			// absent it stays empty.
			if (decryptedAssertion != null && decryptedAssertion.getSubject() != null
					&& !decryptedAssertion.getSubject().getSubjectConfirmations().isEmpty()
					&& decryptedAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData() != null
					&& decryptedAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getRecipient() != null)
			{
				recipient = decryptedAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getRecipient();
			}
			returnMap.put("recipient", recipient);
			String host = URI.create(webappsBaseUrl).getHost();
			// Both the audience and the recipient must parse as URIs whose host equals the host of
			// webapps.baseUrl, ignoring case. An empty string or a bare name gives getHost null
			// and the comparison false. A string URI.create cannot parse, or a base URL with no
			// host, throws into the outer catch.
			boolean isAudienceValid = host.equalsIgnoreCase(URI.create(returnMap.get("audience")).getHost())
					&& host.equalsIgnoreCase(URI.create(recipient).getHost());
			returnMap.put("isAudienceValid", "" + isAudienceValid);

			if (decryptedAssertion != null)
			{
				List<AttributeStatement> attributeStatements = decryptedAssertion.getAttributeStatements();

				for (int i = 0; i < attributeStatements.size(); i++)
				{
					List<Attribute> attributes = attributeStatements.get(i).getAttributes();
					for (int x = 0; x < attributes.size(); x++)
					{
						// The Name comes straight from the DOM attribute and each value is stored
						// under it; with several values, or a name equal to a key already set such
						// as user, the later put replaces the earlier entry.
						String strAttributeName = attributes.get(x).getDOM().getAttribute("Name");
						List<XMLObject> attributeValues = attributes.get(x).getAttributeValues();
						for (int y = 0; y < attributeValues.size(); y++)
						{
							try
							{
								// Reads the text of the value element's first child; an element
								// with no child yields null here and a NullPointerException, which
								// is printed and skipped so the remaining values still load.
								String strAttributeValue = attributeValues.get(y).getDOM().getFirstChild()
										.getNodeValue();

								returnMap.put(strAttributeName, strAttributeValue);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Overall verdict: every flag must be true and a non-empty user must exist. For
			// example, a valid signature and dates with an audience host mismatch still give
			// false.
			if (isSignatureValid == true && isIssuerValid == true && isDateValid == true && isStatusValid == true && isAudienceValid == true && user != null && user.length() > 0)
			{
				returnMap.put("isValid", "true");
			}
			else
			{
				returnMap.put("isValid", "false");
			}
			
		}
		catch (Exception ex) 
		{
			// Any exception not handled above ends here: ErrorMsg holds the exception's toString,
			// class name and message, and isValid is forced to false while earlier entries remain.
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			returnMap.put("ErrorMsg", ex.toString());
			returnMap.put("isValid", "false");
		}

		return returnMap;
	}
}
