package oblafen.framework;

/**
 * Holds only the constants declared here, adding to those it inherits from OblafenConsts.
 */
public class Consts extends OblafenConsts
{
	// 별도로 정의된 상수가 있으면 이 곳에 상수를 정의하세요.
}
